/*
 * Records one reading session of a book: elapsed seconds; read, start, end, minimum and maximum
 * rates; start, end and amount pages; a page list; and start and end times. A record is either
 * loaded from a database row by the Cursor constructor or built empty and filled through setters.
 * Each rate setter truncates its value to three decimals. copy gives an independent duplicate, and
 * getPagesText turns the page list into comma-separated text.
 */
package app.books.api;

import app.db.DatabaseHelper;

import android.database.Cursor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

public class ReadingRecord {
	private Integer id;
	private String uuid;
	private long readSeconds;

	private Double readRate;
	private Double startRate;
	private Double endRate;

	private long startPage;
	private long endPage;
	private long amountPage;

	private ArrayList pages;
	private Double minRate;
	private Double maxRate;
	private String startTime;
	private String endTime;

	public ReadingRecord() {
	}
	/**
	 * The cursor must already be positioned on a row. Each column is looked up by name, including
	 * the _read_secondes spelling, so renaming a column in the database makes its lookup here
	 * fail.
	 */
	public ReadingRecord(Cursor cursor) {
		id = cursor.getInt(cursor.getColumnIndex("_id"));
		uuid = cursor.getString(cursor.getColumnIndex("_uuid"));
		readSeconds = cursor.getLong(cursor.getColumnIndex("_read_secondes"));
		readRate = DatabaseHelper.getDouble(cursor, "_read_rate");
		startRate = DatabaseHelper.getDouble(cursor, "_read_start_rate");
		endRate = DatabaseHelper.getDouble(cursor, "_read_end_rate");
		startPage = cursor.getLong(cursor.getColumnIndex("_read_start_page"));
		endPage = cursor.getLong(cursor.getColumnIndex("_read_end_page"));
		amountPage = cursor.getLong(cursor.getColumnIndex("_read_amount_page"));
		startRate = DatabaseHelper.getDouble(cursor, "_read_start_rate");
		pages = DatabaseHelper.getIntegerList(cursor, "_read_pages");
		minRate = DatabaseHelper.getDouble(cursor, "_read_min_rate");
		maxRate = DatabaseHelper.getDouble(cursor, "_read_max_rate");
		startTime = DatabaseHelper.getString(cursor, "_read_start_time");
		endTime = DatabaseHelper.getString(cursor, "_read_end_time");
	}
	/**
	 * 小数点第4位以下を切り捨て
	 */
	private double roundTo3Places(double rate) {
		// Truncates toward zero: 0.12389 gives 0.123 and -0.1239 gives -0.123.
		// BigDecimal.valueOf(double) uses the double's shortest decimal form, so 0.3 stays 0.3.
		BigDecimal bigDecimal = BigDecimal.valueOf(rate);
		return bigDecimal.setScale(3, BigDecimal.ROUND_DOWN).doubleValue();
	}

	public void setStartRate(Double startRate) {
		// Example: 0.45678 is stored as 0.456.
		this.startRate = roundTo3Places(startRate);
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}


	/**
	 * Copies every field. pages gets a new ArrayList, so sorting or adding on one record leaves
	 * the other record's list alone, though the element objects themselves are shared.
	 */
	public ReadingRecord copy() {
		ReadingRecord dst = new ReadingRecord();
		dst.id = this.id;
		dst.uuid = this.uuid;
		dst.readSeconds = this.readSeconds;
		dst.readRate = this.readRate;
		dst.startRate = this.startRate;
		dst.endRate = this.endRate;
		dst.startPage = this.startPage;
		dst.endPage = this.endPage;
		dst.amountPage = this.amountPage;

		if (this.pages == null) {
			dst.pages = null;
		} else {
			dst.pages = new ArrayList(this.pages);
		}
		dst.minRate = this.minRate;
		dst.maxRate = this.maxRate;
		dst.startTime = this.startTime;
		dst.endTime = this.endTime;
		return dst;
	}

	public Integer getId() {
		return id;
	}

	public long getAmountPage() {
		return amountPage;
	}

	public long getEndPage() {
		return endPage;
	}

	public Double getEndRate() {
		return endRate;
	}

	public String getEndTime() {
		return endTime;
	}

	public Double getMaxRate() {
		return maxRate;
	}

	public Double getMinRate() {
		return minRate;
	}

	/**
	 * Returns the stored list itself, so changes made by the caller alter this record.
	 */
	public ArrayList getPages() {
		return pages;
	}

	public String getPagesText() {
		if (pages == null) {
			return null;
		}
		// ArrayList.toString gives [3, 5, 12]; removing brackets and spaces leaves 3,5,12, and an
		// empty list gives an empty string.
		return pages.toString().replaceAll("[\\[\\] ]", "");
	}

	public Double getReadRate() {
		return readRate;
	}

	public long getReadSeconds() {
		return readSeconds;
	}

	public long getStartPage() {
		return startPage;
	}

	public Double getStartRate() {
		return startRate;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getUuid() {
		return uuid;
	}

	public void setAmountPage(long amountPage) {
		this.amountPage = amountPage;
	}

	public void setEndPage(long endPage) {
		this.endPage = endPage;
	}

	public void setEndRate(Double endRate) {
		this.endRate = roundTo3Places(endRate);
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setMaxRate(Double maxRate) {
		this.maxRate = roundTo3Places(maxRate);
	}

	public void setMinRate(Double minRate) {
		this.minRate = roundTo3Places(minRate);
	}

	/**
	 * Sorts the list it was given in place and keeps that same list, so the caller's list is
	 * reordered too. Elements must be mutually Comparable, or Collections.sort throws
	 * ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public void setPages(ArrayList pages) {
		this.pages = pages;
		Collections.sort(pages);
	}

	public void setReadRate(Double readRate) {
		this.readRate = roundTo3Places(readRate);
	}

	public void setReadSeconds(long readSeconds) {
		this.readSeconds = readSeconds;
	}

	public void setStartPage(long startPage) {
		this.startPage = startPage;
	}
}
