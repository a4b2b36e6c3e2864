/*
 * A confirmation dialog for deleting a session. The cancel button only dismisses the dialog. The
 * OK button is public, so the caller attaches the delete action itself.
 */
package com.quatetix.zhjy.android.v2.activity.message.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.quatetix.zhjy.android.v2.R;

public class SessionViewDeleteDialog extends Dialog {
	
    private Context mContext = null;
    private Button cancelButton;
    /**
     * Has no listener here; callers must set one, or pressing it does nothing.
     */
    public Button okButton;

    public SessionViewDeleteDialog(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
        setContentView(R.layout.session_view_delete_dialog);

        cancelButton = (Button) findViewById(R.id.btnCancel);
        okButton = (Button) findViewById(R.id.btnOk);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SessionViewDeleteDialog.this.dismiss();
            }
        });
    }

}
