// Stand-in for appcompat-v7's SwitchCompat (android.support.v7.widget): a small working on/off
// switch for this app, the platform Switch under the support library's name.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SwitchCompat extends Switch {

	/**
	 * Only this constructor exists here, unlike appcompat's SwitchCompat, which also offers
	 * (Context) and (Context, AttributeSet, int).
	 */
	public SwitchCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
