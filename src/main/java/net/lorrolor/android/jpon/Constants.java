/*
 * Numeric search mode codes stored in history rows, and the search type names sent to
 * ResultActivity.
 */
package net.lorrolor.android.jpon;

public interface Constants {
	public int MODE_SIMPLE = 1;
	public int MODE_PAIR = 2;
	public int MODE_JUSHO = 3;
	public int MODE_MYOJI = 4;

	public int MODE_ADDRESS = 5;

	public final String ENTRIES = "Entries_G3";
	public final String JUSHO = "Jusho_G3";
	public final String MYOJI = "Myoji_G4";
	public final String BY_ADDRESS = "ByAddress";
}
