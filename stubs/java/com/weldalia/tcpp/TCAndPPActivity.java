// Stand-in for the maker's terms-and-privacy library (com.weldalia.tcpp), available nowhere: the screen showing the documents.
package com.weldalia.tcpp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the named documents. While the user has not agreed to all of them, "I agree" records the
 * agreement and returns RESULT_OK; "Close" (or back) returns RESULT_CANCELED.
 */
public class TCAndPPActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] documents = getIntent().getStringArrayExtra("documents");
        String user = getIntent().getStringExtra("user");
        String language = getIntent().getStringExtra("language");

        StringBuilder text = new StringBuilder();
        boolean agreed = true;
        for (String document : documents) {
            // The documents' text is published by the maker's service, which this stand-in
            // cannot reach, so only their names and versions are shown.
            text.append(TCAndPP.TERMS.equals(document) ? "Terms and conditions" : "Privacy policy")
                    .append("\n").append(TCAndPP.slug(this)).append(", version ").append(TCAndPP.VERSION)
                    .append(" (").append(language).append(")\n\n");
            agreed &= TCAndPP.hasAgreed(this, user, document);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(this);
        TextView body = new TextView(this);
        body.setText(text);
        scroll.addView(body);
        layout.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        if (!agreed) {
            Button agree = new Button(this);
            agree.setText("I agree");
            agree.setOnClickListener(v -> {
                for (String document : documents) {
                    TCAndPP.recordAgreement(this, user, document);
                }
                setResult(RESULT_OK);
                finish();
            });
            layout.addView(agree);
        }
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        layout.addView(close);
        setContentView(layout);
    }
}
