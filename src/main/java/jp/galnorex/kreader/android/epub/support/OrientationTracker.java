/*
 * Snaps rotation readings in degrees to quarter turns. Each call records whether the value changed
 * since the last one, and whether it is 90 or 270, which counts as landscape.
 */
package jp.galnorex.kreader.android.epub.support;

/**
 * 画面の向きが変わったかをチェックするためのクラス。
 *
 */
public class OrientationTracker {
  /** 直前の向き */
  public int rotation = -1;
  /** 向きが変わったかどうか */
  public boolean rotationChanged;
  /** 横向きか */
  public boolean landscape;

  public void updateRotation(int rotation) {
    if (rotation == -1)
      return;

    // rotationを90度単位に丸める
    rotation = (int)(Math.floor((rotation + 45) / 90) * 90);
    if (rotation >= 360) rotation = 0;

    if(this.rotation == rotation) {
      this.rotationChanged = false;
    } else {
      this.rotationChanged = true;
    }
    this.rotation = rotation;

    if(rotation == 270) {
      landscape = true;
    } else if(rotation == 90) {
      landscape = true;
    } else {
      landscape = false;
    }
  }
}
