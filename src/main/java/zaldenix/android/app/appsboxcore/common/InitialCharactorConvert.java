/*
 * Each method folds one part of a character and leaves anything outside its table unchanged, so
 * they can be chained on an initial. Order matters: dakuonToSeion's table holds only katakana, so
 * hiragana has to pass hiraganaToKatakana first, or a voiced hiragana such as 'が' stays voiced.
 */
package zaldenix.android.app.appsboxcore.common;

import java.util.regex.Pattern;

/**
 * Folds a name's initial so that names group under one letter or kana: hiragana goes to katakana,
 * voiced kana to unvoiced, and half-width katakana to full-width.
 */
public class InitialCharactorConvert {

	public static final Pattern mEnPattern = Pattern.compile("[a-zA-Z]+");
	public static final Pattern mHiraganaPattern = Pattern.compile("[\\u3041-\\u3096]+");
	public static final Pattern mKatakanaPattern = Pattern.compile("[\\u30A1-\\u30FA]+");
	public static final Pattern mHankakuKatakanaPattern = Pattern.compile("[\\uFF66-\\uFF9D]+");

	private static final String DAKUON = "ガギグゲゴザジズゼゾダヂヅデドバビブベボパピプペポヴ";
	private static final String SEION = "カキクケコサシスセソタチツテトハヒフヘホハヒフヘホウ";

	private static final String HANKAKU_KATAKANA = "ｦｧｨｩｪｫｬｭｮｯｰｱｲｳｴｵｶｷｸｹｺｻｼｽｾｿﾀﾁﾂﾃﾄﾅﾆﾇﾈﾉﾊﾋﾌﾍﾎﾏﾐﾑﾒﾓﾔﾕﾖﾗﾘﾙﾚﾛﾜﾝ";
	private static final String ZENKAKU_KATAKANA = "ヲァィゥェォャュョッーアイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤユヨラリルレロワン";

	public static String hiraganaToKatakana(String str) {
		StringBuilder sb = new StringBuilder(str.length());
		for (char c : str.toCharArray()) {
			// Each hiragana sits 0x60 below its katakana: 'あ' U+3042 becomes 'ア' U+30A2; all other
			// chars are copied as they are.
			sb.append(c >= '\u3041' && c <= '\u3096' ? (char) (c + 0x60) : c);
		}
		return sb.toString();
	}

	public static char dakuonToSeion(char c) {
		int index = DAKUON.indexOf(c);
		// The two tables are parallel by index: 'ガ' at 0 maps to 'カ' at 0, and the half-voiced 'パ'
		// also goes to 'ハ'.
		return index < 0 ? c : SEION.charAt(index);
	}

	public static char hankakuKatakanaToZenkakuKatakana(char c) {
		int index = HANKAKU_KATAKANA.indexOf(c);
		// Parallel by index: 'ｱ' at 11 becomes 'ア' at 11. The separate half-width sound marks are
		// not in the table and pass through unchanged.
		return index < 0 ? c : ZENKAKU_KATAKANA.charAt(index);
	}
}
