/*
 * Shows a title-less, full-width list of message strings. Tapping a row passes that string to the
 * listener and closes the dialog. The close button closes it without calling the listener.
 */
package com.evnera.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.evnera.R;

import java.util.List;

public class BoardMessageListDialog extends Dialog {

    public BoardMessageListDialog(Context context, final List<String> messages, final BoardMessageSelectListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_template_board_message);
        // Comes after setContentView so the window spans the screen width and its height fits the
        // list.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ListView list = findViewById(R.id.listView);
        ImageButton close = findViewById(R.id.closeBtn);

        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, messages));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from the same list the adapter shows, so the tapped position maps straight
                // to its string.
                String msg = messages.get(position);
                listener.onItemSelected(msg);
                // The listener is called before dismiss, so it runs while the dialog is still
                // showing.
                dismiss();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    public interface BoardMessageSelectListener {
        void onItemSelected(String message);
    }
}
