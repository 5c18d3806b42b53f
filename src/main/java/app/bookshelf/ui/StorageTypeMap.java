/*
 * Table from FontStorageType ordinals to case numbers 1, 2 and 3 for CUSTOM_STORAGE,
 * INTERNAL_STORAGE and SYSTEM_STORAGE.
 */
package app.bookshelf.ui;

import jp.galnorex.kreader.android.epub.support.FontStorageType;

abstract class StorageTypeMap {
	
	/**
	 * Sized to the enum's value count; any constant not assigned below keeps 0.
	 */
	static final int[] $SwitchMap$jp$galnorex$kreader$android$epub$support$FontStorageType = new int[FontStorageType.values().length];

	static {
		// Each entry is guarded on its own, so a constant missing at run time leaves only its own
		// slot at 0.
		try {
			$SwitchMap$jp$galnorex$kreader$android$epub$support$FontStorageType[FontStorageType.CUSTOM_STORAGE.ordinal()] = 1;
		} catch (NoSuchFieldError localNoSuchFieldError1) {
		}

		try {
			$SwitchMap$jp$galnorex$kreader$android$epub$support$FontStorageType[FontStorageType.INTERNAL_STORAGE.ordinal()] = 2;
		} catch (NoSuchFieldError localNoSuchFieldError2) {
		}

		try {
			$SwitchMap$jp$galnorex$kreader$android$epub$support$FontStorageType[FontStorageType.SYSTEM_STORAGE.ordinal()] = 3;
		} catch (NoSuchFieldError localNoSuchFieldError3) {
		}
	}
}
