/*
 * Shows the sentences of one template category as a full-width list. Tapping a sentence passes it
 * to onMessageChosen and closes the dialog. The back button calls onBack and closes it, and the
 * close button only closes it. The sentence list is taken from the category once, in the
 * constructor, and both the adapter and the click listener index it by position.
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
import com.evnera.data.model.TemplateSentence;

import java.util.List;

public class MessageTemplateDialog extends Dialog {

    TemplateSelectListener listener;
    private MessageTemplate category;
    private List<TemplateSentence> messages;

    public MessageTemplateDialog(Context context, MessageTemplate category, TemplateSelectListener listener) {
        super(context);
        this.category = category;
        this.listener = listener;
        // Dereferences category at once, so a null category throws here. The field refers to the
        // category's own sentences list.
        this.messages = this.category.sentences;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_template_message);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ListView list = findViewById(R.id.listView);

        list.setAdapter(new MessageAdapter(context, messages));
        list.setOnItemClickListener(new MessageItemClickListener());

        ImageButton close = findViewById(R.id.closeBtn);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ImageButton back = findViewById(R.id.backBtn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is tolerated here: the dialog still closes without calling
                // onBack.
                if (MessageTemplateDialog.this.listener != null)
                    MessageTemplateDialog.this.listener.onBack();

                dismiss();
            }
        });

    }

    public interface TemplateSelectListener {
        void onMessageChosen(TemplateSentence sentence);

        void onBack();
    }

    private class MessageAdapter extends ArrayAdapter<TemplateSentence> {
        private LayoutInflater inflater;

        public MessageAdapter(Context context, List<TemplateSentence> messageTemplates) {
            super(context, 0, messageTemplates);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the list offers one and inflates the row layout only for new
            // rows. Every row uses this one layout, so a recycled view always has the sentence and
            // star fields.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.dialog_template_message_row, null);

            TemplateSentence messageTemplate = messages.get(position);
            TextView sentenceTv = convertView.findViewById(R.id.sentence);
            TextView starNumTv = convertView.findViewById(R.id.starNum);

            sentenceTv.setText(messageTemplate.sentence);
            // Prefixes the type with the multiplication sign, so a sentence of type 3 shows ×3.
            starNumTv.setText("\u00d7" + messageTemplate.type);

            return convertView;
        }
    }

    private class MessageItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TemplateSentence sentence = messages.get(position);
            // Calls onMessageChosen before dismiss, so the listener runs while the dialog is still
            // up.
            listener.onMessageChosen(sentence);

            dismiss();
        }
    }
}
