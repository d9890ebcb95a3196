package net.fenmetro.tdartg.free;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Toast;

/**
 * Favourites screen. It is the history screen (list, article beside the list, swipes, word locate) filled
 * from the favorites table; its long-press menu and delete-all act on the favourites.
 */
public class FavoritesActivity extends HistoryActivity {

	@Override
	public void onResume() {
		super.onResume();
		// The history screen has filled the list from history; it is refilled with the favourites, by word.
		MyApplication appState = ((MyApplication)getApplicationContext());
		Cursor cur = appState.getDB().FetchFavorites();
		dictids.clear();
		names.clear();
		if (cur.moveToFirst()) {
			int casewordColumn = cur.getColumnIndex("caseword");
			int idColumn = cur.getColumnIndex("dict_id");
			do {
				names.add(cur.getString(casewordColumn));
				dictids.add(cur.getInt(idColumn));
			} while (cur.moveToNext());
		}
		cur.close();
		namesAA.notifyDataSetChanged();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The same two items as on the history screen, titled for favourites.
		String[] menuItems = getResources().getStringArray(R.array.favcontextmenu);
		for (int i = 0; i < menu.size(); i++) menu.getItem(i).setTitle(menuItems[i]);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item 0 removes the pressed entry, item 1 clears all favourites.
		if (item.getItemId() == 0) {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
			MyApplication appState = ((MyApplication)getApplicationContext());
			appState.getDB().RemoveWordFromFavorite(dictids.get(info.position));
			names.remove(info.position);
			dictids.remove(info.position);
			if (info.position <= prevposition) prevposition--;
			namesAA.notifyDataSetChanged();
			Toast.makeText(getApplicationContext(), getText(R.string.removedfromfav), Toast.LENGTH_SHORT).show();
		} else clearFavorites();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.hist_submenu_deleteall) return super.onOptionsItemSelected(item);
		// Delete-all asks first, as on the history screen.
		new AlertDialog.Builder(this)
			.setMessage(getString(R.string.clearfav))
			.setCancelable(true)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					clearFavorites();
				}
			})
			.setNegativeButton(getString(R.string.cancel), null)
			.setIcon(R.drawable.deleteall)
			.show();
		return true;
	}

	void clearFavorites() {
		MyApplication appState = ((MyApplication)getApplicationContext());
		appState.getDB().ClearFavorites();
		names.clear();
		dictids.clear();
		namesAA.notifyDataSetChanged();
		Toast.makeText(getApplicationContext(), getText(R.string.favoritescleared), Toast.LENGTH_SHORT).show();
	}
}
