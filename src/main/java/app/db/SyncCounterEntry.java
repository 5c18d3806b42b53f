/*
 * Holds a key, value and label plus a running count that starts at 0 and changes only through
 * addToCount, which adds the given amount, so negative amounts lower it.
 */
package app.db;

class SyncCounterEntry {
	private String key;
	private String value;
	private String label;
	private int count;

	void addToCount(int count) {
		this.count += count;
	}

	public String getLabel() {
		return this.label;
	}

	int getCount() {
		return this.count;
	}

	public String getValue() {
		return this.value;
	}

	public String getKey() {
		return this.key;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setKey(String key) {
		this.key = key;
	}

}
