/*
 * Lists message templates in a full-width, title-less dialog and routes each tap by the template's
 * type. Type 0 calls onCategoryChosen with no argument, and any other type calls onSentenceChosen
 * with the template. Both paths close the dialog. The adapter and the click listener both index
 * the messages field, the list passed to the constructor, so rows and taps line up.
 */
package com.evnera.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evnera.R;
import com.evnera.data.model.MessageTemplate;

import java.util.List;

public class MessageCategoryDialog extends Dialog {

    CategorySelectListener listener;
    private List<MessageTemplate> messages;

    public MessageCategoryDialog(Context context, List<MessageTemplate> messageTemplates, CategorySelectListener listener) {
        super(context);
        // Stored before the views are built because the inner adapter and click listener read it
        // by position.
        this.messages = messageTemplates;
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_template_message_category);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ListView list = findViewById(R.id.listView);

        list.setAdapter(new CategoryAdapter(context, messageTemplates));
        list.setOnItemClickListener(new CategoryItemClickListener());

        ImageButton close = findViewById(R.id.closeBtn);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    public interface CategorySelectListener {
        void onSentenceChosen(MessageTemplate sentence);

        void onCategoryChosen();
    }

    private class CategoryAdapter extends ArrayAdapter<MessageTemplate> {
        private LayoutInflater inflater;

        public CategoryAdapter(Context context, List<MessageTemplate> messageTemplates) {
            super(context, 0, messageTemplates);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reads the outer messages list rather than getItem; it is the same list handed to
            // super, so the index matches.
            MessageTemplate messageTemplate = messages.get(position);
            // Type 0 rows get the sentence layout with a star count, and other types get the
            // category row with only the name. A new row is inflated on each call, whether or not
            // convertView is given.
            if (messageTemplate.type == 0) {
                View v = inflater.inflate(R.layout.dialog_template_message_row, null);
                TextView sentenceTv = v.findViewById(R.id.sentence);
                TextView starNumTv = v.findViewById(R.id.starNum);

                sentenceTv.setText(messageTemplate.name);
                // Shows the multiplication sign followed by the type, which in this branch is 0,
                // giving ×0.
                starNumTv.setText("\u00d7" + messageTemplate.type);

                return v;
            } else {
                View v = inflater.inflate(R.layout.dialog_template_message_category_row, null);
                TextView sentenceTv = v.findViewById(R.id.sentence);

                sentenceTv.setText(messageTemplate.name);

                return v;
            }
        }
    }

    private class CategoryItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MessageTemplate messageTemplate = messages.get(position);
            // Uses the same type test as getView, so the row layout the user sees tells which
            // callback fires.
            if (messageTemplate.type == 0) {
                listener.onCategoryChosen();
            } else
                listener.onSentenceChosen(messageTemplate);

            dismiss();
        }
    }
}
