package util001.framework.init;

/**
 * イニットString.
 */
public class InitStrings {

	/**  初期値. */
	public static String initValue01;

	/**  初期値. */
	public static String initValue02;

	/**  初期値. */
	public static String initValue03;

	/**  初期値. */
	public static String initValue04;

	/**  初期値. */
	public static String initValue05;

	/**  初期値. */
	public static String initValue06;

	/**  初期値. */
	public static String initValue07;

	/**  初期値. */
	public static String initValue08;

	/**  初期値. */
	public static String initValue09;

	/**  初期値. */
	public static String initValue10;

	/**  初期値. */
	public static String initValue11;

	/**  初期値. */
	public static String initValue12;

	/**  初期値. */
	public static String initValue13;

	/**  初期値. */
	public static String initValue14;

	/**  初期値. */
	public static String initValue15;

	/**  初期値. */
	public static String initValue16;

	/**  初期値. */
	public static String initValue17;

	/**  初期値. */
	public static String initValue18;

	/**  初期値. */
	public static String initValue19;

	/**  初期値. */
	public static String initValue20;

	/**  初期値. */
	public static String initValue21;

	/**  初期値. */
	public static String initValue22;

	/**  初期値. */
	public static String initValue23;

	/**  初期値. */
	public static String initValue24;

	/**  初期値. */
	public static String initValue25;

	/**  初期値. */
	public static String initValue26;

	/**  初期値. */
	public static String initValue27;

	/**  初期値. */
	public static String initValue28;

	/**  初期値. */
	public static String initValue29;

	/**  初期値. */
	public static String initValue30;

	/**  初期値. */
	public static String initValue31;

	/**  初期値. */
	public static String initValue32;

	/**  初期値. */
	public static String initValue33;

	/**  初期値. */
	public static String initValue34;

	/**  初期値. */
	public static String initValue35;

	/**  初期値. */
	public static String initValue36;

	/**  初期値. */
	public static String initValue37;

	/**  初期値. */
	public static String initValue38;

	/**  初期値. */
	public static String initValue39;

	/**  初期値. */
	public static String initValue40;

	/**  初期値. */
	public static String initValue41;

	/**  初期値. */
	public static String initValue42;

	/**  初期値. */
	public static String initValue43;

	/**  初期値. */
	public static String initValue44;

	/**  初期値. */
	public static String initValue45;

	/**  初期値. */
	public static String initValue46;

	/**  初期値. */
	public static String initValue47;

	/**  初期値. */
	public static String initValue48;

	/**  初期値. */
	public static String initValue49;

	/**  初期値. */
	public static String initValue50;

	/**  初期値. */
	public static String initValue51;

	/**  初期値. */
	public static String initValue52;

	/**  初期値. */
	public static String initValue53;

	/**  初期値. */
	public static String initValue54;

	/**  初期値. */
	public static String initValue55;

	/**  初期値. */
	public static String initValue56;

	/**  初期値. */
	public static String initValue57;

	/**  初期値. */
	public static String initValue58;

	/**  初期値. */
	public static String initValue59;

	/**  初期値. */
	public static String initValue60;

	/**  初期値. */
	public static String initValue61;

	/**  初期値. */
	public static String initValue62;

	/**  初期値. */
	public static String initValue63;

	/**  初期値. */
	public static String initValue64;

	/**  初期値. */
	public static String initValue65;

	/**  初期値. */
	public static String initValue66;

	/**  初期値. */
	public static String initValue67;

	/**  初期値. */
	public static String initValue68;

	/**  初期値. */
	public static String initValue69;

	/**  初期値. */
	public static String spanIdSeparator;
}
