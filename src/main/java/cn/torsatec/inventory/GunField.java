/*
 * Turns scanner input into separate codes and passes each code to the scan listener. The field
 * uses a visible-password text type with no suggestions and a password mask, and never opens the
 * soft keyboard on focus. A code reaches the listener by one of three paths. The text watcher
 * splits typed text at line breaks and tabs. An Enter or Tab key, or an editor action, submits the
 * whole buffer. Multi-character key events are appended as text for the watcher to split.
 */
package cn.torsatec.inventory;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.function.Consumer;

// Hidden input for a keyboard-wedge scanner. A code ends with Enter, Tab or a line break and may
// arrive as text, an editor action or a key event.
public final class GunField extends EditText {
    /**
     * Receives each completed code; while it is null, text simply accumulates in the field.
     */
    private Consumer<String> listener;

    public GunField(Context context) {
        super(context);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        setSingleLine(true);
        setShowSoftInputOnFocus(false);
        setTransformationMethod(PasswordTransformationMethod.getInstance());
        setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        setSaveEnabled(false);
        setHint("请用扫码枪读取商品码");
        setOnEditorActionListener((view, action, event) -> {
            // A null event means an IME action. Otherwise only the key-down half submits, so one
            // Enter never submits twice.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) submit();
            return true;
        });
        addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable editable) {
                if (listener == null) return;
                int cut = editable.length();
                // Text up to the last terminator holds complete codes; the rest waits for more input.
                while (cut > 0 && !terminator(editable.charAt(cut - 1))) cut--;
                if (cut == 0) return;
                String batch = editable.subSequence(0, cut).toString();
                // Deleting here re-enters this watcher, but the remaining text has no terminator,
                // so that call returns at cut 0.
                editable.delete(0, cut);
                setSelection(editable.length());
                // For example, "ABC\nDE" gives cut 4, delivers ABC and keeps DE. "A\r\nB\n" is
                // taken whole and yields A and B, because a run of terminators splits as one.
                for (String code : batch.split("[\\r\\n\\t]+")) {
                    if (!code.isEmpty()) listener.accept(code);
                }
            }
        });
    }

    public void setOnScanListener(Consumer<String> next) { listener = next; }

    private void submit() {
        // An empty buffer is ignored, so a bare Enter sends nothing.
        if (listener == null || length() == 0) return;
        String code = getText().toString();
        // The field is cleared before the listener runs, so a listener that writes to the field
        // starts from empty text.
        getText().clear();
        listener.accept(code);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER
                || code == KeyEvent.KEYCODE_TAB) {
            // Both halves of the key are consumed, so Tab cannot move focus and Enter never
            // reaches the editor action. Only the first key-down submits, so auto-repeat does not
            // resend.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) submit();
            return true;
        }
        // A KEYCODE_UNKNOWN event with ACTION_MULTIPLE carries a whole string; appending it lets
        // the text watcher split it like typed text.
        if (code == KeyEvent.KEYCODE_UNKNOWN && event.getAction() == KeyEvent.ACTION_MULTIPLE
                && event.getCharacters() != null) {
            getText().append(event.getCharacters());
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private static boolean terminator(char value) {
        return value == '\n' || value == '\r' || value == '\t';
    }

    // Focuses the field for the scanner while keeping the soft keyboard hidden.
    public void arm() {
        requestFocus();
        setSelection(length());
        InputMethodManager keyboard = getContext().getSystemService(InputMethodManager.class);
        // Without a window token the field is not attached yet, so hiding the keyboard is skipped.
        if (keyboard != null && getWindowToken() != null) {
            keyboard.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
}
