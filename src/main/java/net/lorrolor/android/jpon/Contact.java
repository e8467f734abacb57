/*
 * A phone listing record passed between screens as a Serializable extra; its equality and hash
 * ignore all whitespace and leave out the version field.
 */
package net.lorrolor.android.jpon;

import java.io.Serializable;

public class Contact implements Serializable {
	private static final long serialVersionUID = 0L;
	public String name;
	public String phone;
	public String pref;
	public String city;
	public String address1;
	public String address2;
	public String version;

	/**
	 * Null matches only null; otherwise the two values are compared after normalize.
	 */
	private boolean notsame(final String a, final String b) {
		if (a == null) {
			return b != null;
		}
		if (b == null) {
			return true;
		}
		return !normalize(a).equals(normalize(b));
	}

	@Override
	public String toString() {
		return this.normalize(this.name) + this.normalize(this.phone) + this.normalize(this.pref) + this.normalize(this.city) + this.normalize(this.address1) + this.normalize(this.address2);
	}

	private String normalize(final String s) {
		if (s == null) {
			return "";
		}
		// Removes every whitespace character and the ideographic space U+3000, so "1-2 3" becomes
		// "1-23".
		return s.replaceAll("[\\s\u3000]", "");
	}
	
	public int hash(final String s) {
		if (s == null) {
			return 0;
		}
		// Null and an empty string both hash to 0, which keeps hashCode consistent with equals
		// even though equals treats them as different.
		return normalize(s).hashCode();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 17;
		// Each field's normalized hash is folded in with the usual multiply-by-31 scheme, starting
		// from 17.
		result = prime * result + hash(name);
		result = prime * result + hash(phone);
		result = prime * result + hash(pref);
		result = prime * result + hash(city);
		result = prime * result + hash(address1);
		result = prime * result + hash(address2);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		final Contact o = (Contact) obj;
		if (notsame(name, o.name)) {
			return false;
		}
		if (notsame(phone, o.phone)) {
			return false;
		}
		if (notsame(pref, o.pref)) {
			return false;
		}
		if (notsame(city, o.city)) {
			return false;
		}
		if (notsame(address1, o.address1)) {
			return false;
		}
		if (notsame(address2, o.address2)) {
			return false;
		}
		return true;
	}
}
