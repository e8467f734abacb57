/*
 * One saved search as read from a history row; mode holds one of the Constants MODE_ codes.
 */
package net.lorrolor.android.jpon;

import java.io.Serializable;

public class History implements Serializable {
	private static final long serialVersionUID = 0L;
	public String added;
	public int mode;
	public String year;
	public String keyword1;
	public String keyword2;
	public int myojiBy;
	public String myojiScope;
}
