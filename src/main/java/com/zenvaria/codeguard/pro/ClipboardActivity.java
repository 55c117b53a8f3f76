/*
 * Activity base that copies a text view's trimmed text to the system clipboard and, when
 * destroyed, blanks the clipboard if it still holds that same text. copiedText links the two, and
 * onCreate must run before onDestroy so the field is never null.
 */
package com.zenvaria.codeguard.pro;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

public class ClipboardActivity extends NavigationActivity {

	private String copiedText;
	
	/**
	 * Nothing is copied or remembered when the clipboard service is unavailable.
	 */
	protected final void copyToClipboard(TextView sView) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard != null) {
			copiedText = sView.getText().toString().trim();
			ClipData clip = ClipData.newPlainText(getText(R.string.app_name), copiedText);
			clipboard.setPrimaryClip(clip);
			Toast.makeText(this, R.string.clipboard_copy_done, Toast.LENGTH_SHORT).show();
		}		
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		copiedText = "";
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (copiedText.length() > 0) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				ClipData primaryClip = clipboard.getPrimaryClip();
				if (primaryClip != null) {
					ClipData.Item item = primaryClip.getItemAt(0);
					CharSequence itemText = item.getText();
					if (itemText != null) {
						String currContent = itemText.toString().trim();
						// Clears only when the clip still matches what this activity copied, so
						// later copies by the user or other apps survive.
						if (currContent.compareTo(copiedText) == 0) {
							copiedText = "";
							ClipData clip = ClipData.newPlainText("", copiedText);
							clipboard.setPrimaryClip(clip);
							Toast.makeText(this, R.string.clipboard_cleared, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}		
	}
	
	
}
