/* Stand-in for the iSpeech SDK (not served here): an error the speech engine may raise. */
package org.ispeech.error;

public class BusyException extends Exception {
}
