/*
 * Holds one dictionary entry: the word, its cased form, description, direction and database id,
 * all set once by the constructor and read through getters.
 */
package net.fenmetro.tdartg.free;

public class Word {
	
	String word;
	String caseword;
	String descr;
	Integer direction;
	Integer dict_id;	

	public Word (String w, String cw, String d, Integer dir, Integer id) {
		word = w;
		caseword = cw;
		descr = d;
		direction = dir;
		dict_id = id;
	}
	
	public String getCaseWord(){
		return caseword;
	}
	
	public String getWord(){
		return word;
	}
	
	public String getDescr(){
		return descr;
	}
	
	public Integer getID(){
		return dict_id;
	}
	
	public Integer getDir(){
		return direction;
	}	
	
}
