/*
 * Removes backslash, slash, double quote and semicolon from text as it is typed, and shows a toast
 * whenever something was removed.
 */
package zaldenix.android.app.appsboxcore.common;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import zaldenix.android.app.appsboxcore.R;

/**
 * 名称用フィルター<br>
 */

public class LayerNameFilter implements InputFilter {

	private Context mContext;

	public LayerNameFilter(Context context) {
		this.mContext = context;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {

		String s = source.subSequence(start, end).toString();
		// \/";の文字を削除する
		s = s.replaceAll("\\\\|/|\"|;", "");

		// Typing "a/b" leaves "ab", so 2 is not 3, end moves back by one and the toast appears
		// once. When nothing is removed, the string still replaces the original source.
		if (s.length() != end - start) {
			// 文字を削除したかどうか
			end = start + s.length();
			// 禁止文字を入力しましたというメッセ-ジを表示する
			ToastUtil.showToast(mContext, R.string.prohibition_char);
		}

		CharSequence cs;

		if (source instanceof Spanned) {
			SpannableString sp = new SpannableString(s);
			cs = sp;
			TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
		} else {
			cs = s;
		}
		return cs;
	}

}
