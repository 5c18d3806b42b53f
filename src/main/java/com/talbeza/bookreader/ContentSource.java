/*
 * Classifies the location string in a content Uri's fragment as one of six forms and keeps the
 * parsed pieces for that form. The constructor tries the forms in a fixed order and fills a
 * CharIndex, a LabeledRate, or neither, plus a path. The getters expose those pieces, and
 * toLocator turns them into a NavigationTarget. Malformed input is reported as a
 * BookReaderException of type INVALID_CFI, not as a null object.
 */
package com.talbeza.bookreader;

import android.net.Uri;

import jp.welvimex.android.mars.core.locator.CharIndex;
import jp.welvimex.android.mars.core.LabeledRate;
import jp.welvimex.android.mars.core.NavigationTarget;

/**
 * 位置指定に使う各種指定形式を解析して、MARS ライブラリが対応した形式への変換を行う.
 */
class ContentSource {
  /**
   * 指定形式のタイプを指し示す定数群.
   */
  enum SourceType {
    /** 他のいずれの形式にも合致しない指定 */
    URI,
    /** CFI による指定 */
    CFI,
    /** ACS Uri による指定 */
    ACS_POSITION,
    /** 文字インデックスによる指定 (CharIndex) */
    CHAR_INDEX,
    /** スパイン位置による指定 (CharIndex) */
    SPINE_INDEX,
    /** ラベルと進捗率による指定 (LabeledRate) */
    PAGE_RATE
  }

  /**
   * At most one of indexInfo and rateInfo is non-null: indexInfo for CHAR_INDEX and SPINE_INDEX,
   * rateInfo for PAGE_RATE, and neither for CFI, ACS_POSITION or URI.
   */
  private final ContentSource.SourceType type;
  private final String path;
  private final CharIndex indexInfo;
  private final LabeledRate rateInfo;
  /** 解析前の位置指定文字列 */
  private final String source;

  static ContentSource fromUri(Uri uri) throws BookReaderException {
    return new ContentSource(uri);
  }

  private ContentSource(Uri contentSourceUri) throws BookReaderException {
    // A Uri whose fragment resolves to null is rejected before any classification is tried.
    String path = EpubCfiUtils.resolveFragment(contentSourceUri);
    if (path == null) {
      throw new BookReaderException(BookReaderException.ErrorType.INVALID_CFI);
    } else {
      source = path;
    }

    CharIndex indexInfo = null;
    LabeledRate rateInfo = null;
    ContentSource.SourceType type;

    // The checks run in order and the first match wins, so a well-formed CFI is never treated as
    // an ACS position, an index or a rate.
    if (app.epubcfi.EpubCfi.isWellFormed(source)) {
      path = app.epubcfi.EpubCfi.collapseCommonPrefix(app.epubcfi.EpubCfi.removeFirstAssertion(source));
      type = ContentSource.SourceType.CFI;
    } else if (EpubCfiUtils.hasAcsPosition(source)) {
      type = ContentSource.SourceType.ACS_POSITION;
    } else if (EpubCfiUtils.isCharIndex(source)) {
      type = ContentSource.SourceType.CHAR_INDEX;
      indexInfo = EpubCfiUtils.parseCharIndex(source);
      if (indexInfo == null) {
        throw new BookReaderException(BookReaderException.ErrorType.INVALID_CFI);
      }
    } else if (EpubCfiUtils.isSpineIndex(source)) {
      type = ContentSource.SourceType.SPINE_INDEX;
      indexInfo = EpubCfiUtils.parseSpinePosition(source);
      if (indexInfo == null) {
        throw new BookReaderException(BookReaderException.ErrorType.INVALID_CFI);
      }
    } else if (EpubCfiUtils.hasPageRate(source)) {
      type = ContentSource.SourceType.PAGE_RATE;
      rateInfo = EpubCfiUtils.parsePageRate(source);
      if (rateInfo == null) {
        throw new BookReaderException(BookReaderException.ErrorType.INVALID_CFI);
      }
    } else {
      // 上記のいずれでもなければ URI そのものと判定して、デコードする
      type = ContentSource.SourceType.URI;
      // Only here does path become the whole decoded Uri; for ACS_POSITION, CHAR_INDEX,
      // SPINE_INDEX and PAGE_RATE it stays the resolved fragment.
      path = Uri.decode(contentSourceUri.toString());
    }
    this.indexInfo = indexInfo;
    this.rateInfo = rateInfo;
    this.path = path;
    this.type = type;
  }

  /**
   * Valid only for CHAR_INDEX and SPINE_INDEX; for other types indexInfo is null and this throws
   * NullPointerException, as getOffset does.
   */
  int getIndex() {
    return indexInfo.second;
  }

  /**
   * Valid only for PAGE_RATE, as getRate is, since rateInfo is null otherwise.
   */
  String getText() {
    return rateInfo.label;
  }

  float getRate() {
    return rateInfo.ratio;
  }

  String getPath() {
    return path;
  }

  int getOffset() {
    return indexInfo.first;
  }

  SourceType getType() {
    return type;
  }

  /**
   * 指定形式に応じた MARS ライブラリの位置指定を返す
   */
  NavigationTarget toLocator() throws BookReaderException {
    // URI and ACS_POSITION both pass the unaltered fragment source, not path, while CFI passes the
    // normalized path.
    switch (type) {
      case CFI:
        return NavigationTarget.cfi(path);
      case ACS_POSITION:
      case URI:
        return NavigationTarget.acsPosition(source);
      case CHAR_INDEX:
      case SPINE_INDEX:
        return NavigationTarget.charIndex(indexInfo);
      case PAGE_RATE:
        return NavigationTarget.rateInItem(rateInfo);
    }

    throw new BookReaderException(BookReaderException.ErrorType.INVALID_CFI);
  }
}
