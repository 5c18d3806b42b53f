/*
 * Pairs a search status with an index; the constructor takes the status first and stores the
 * location as the index for every status without checking it.
 */
package com.talbeza.bookreader;

/** ヒットした項目の固定文字列中の位置( index )、検索のステータス( SearchStatus )の組みを保持してるだけのモデルクラス */
public class SearchResult {
  private final int index;
  private final SearchStatus status;
  /** 検索ステータスを列挙する */
  public enum SearchStatus {
    /** 条件に合致するアイテムが見つかった */
    FOUND,
    /** 条件に合致するアイテムが見つからない */
    NOT_FOUND,
    /** エラーが発生した */
    ERROR
  }
  SearchResult(SearchStatus status, int location) {
    this.status = status;
    this.index = location;
  }
  public int getIndex() { return index; }
  public SearchStatus getStatus() { return status; }
}
