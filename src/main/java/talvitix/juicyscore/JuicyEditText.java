/*
 * An EditText that reports copy, cut and paste from its text context menu to a Listener before
 * performing them. Copy and cut report the selected text, paste reports the clipboard's text.
 * Without a listener the actions are simply performed.
 */
package talvitix.juicyscore;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class JuicyEditText extends EditText {

    public interface Listener {
        void onCopy(String text);
        void onCut(String text);
        void onPaste(String text);
    }

    private Listener listener;

    public JuicyEditText(Context context) {
        super(context);
    }

    public JuicyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JuicyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setInternalOnCopyCutPasteListener(Listener listener) {
        this.listener = listener;
    }

    // returns the selected text; the selection may run in either direction
    private String selectedText() {
        int start = Math.min(getSelectionStart(), getSelectionEnd());
        int end = Math.max(getSelectionStart(), getSelectionEnd());
        return getText().subSequence(start, end).toString();
    }

    // returns the clipboard's first item as text, or null when the clipboard is empty
    private String clipboardText() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return null;
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return null;
        return clip.getItemAt(0).coerceToText(getContext()).toString();
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (listener != null) {
            if (id == android.R.id.copy) {
                listener.onCopy(selectedText());
            } else if (id == android.R.id.cut) {
                listener.onCut(selectedText());
            } else if (id == android.R.id.paste) {
                listener.onPaste(clipboardText());
            }
        }
        return super.onTextContextMenuItem(id);
    }
}
