/*
 * Shows a menu of 18 segment buttons and opens ShowSegmentActivity for the one tapped. onCreate
 * finds each button by its generated resource name, gives it a plain label and starts a Firestore
 * read of the matching segmentInfo document. When that read succeeds, the segment's name is added
 * in italics on a second line. onClick turns the tapped button's ID back into its number and
 * passes it as the "Segment" extra.
 */
package app.briravia.themstguide;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

public class SegmentsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_segments);

        final FirebaseFirestore db = FirebaseFirestore.getInstance();

        // Index i holds the button for segment i + 1; the callbacks below rely on this to find
        // their button.
        Button segmentButtons[] = new Button[18];

        for (int i = 0; i < 18; i++) {
            // Final copy of the 1-based number so each asynchronous callback keeps its own
            // segment; for example i = 0 gives ID name "segment1Btn" and document "Segment 1".
            final int j = i + 1;
            String segBtnIdName = "segment" + j + "Btn";
            // getIdentifier resolves the ID by name at run time, so every ID from segment1Btn to
            // segment18Btn must exist in the layout, or findViewById receives 0 and the next line
            // fails.
            segmentButtons[i] = findViewById(getResources().getIdentifier(segBtnIdName, "id", getPackageName()));
            segmentButtons[i].setOnClickListener(this);
            segmentButtons[i].setText("Segment " + j);
            db.collection("segmentInfo").document("Segment " + j)
                    .get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            if (documentSnapshot.exists()) {
                                String segmentName = documentSnapshot.getString("Segment Name");
                                // Reads the label set in the loop, so the result is, for example,
                                // "Segment 5" followed by a second line holding the name in
                                // italics.
                                String text = segmentButtons[j-1].getText().toString();
                                SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();
                                spannableBuilder.append(text + "\n");
                                SpannableString subText = new SpannableString(segmentName);
                                subText.setSpan(new StyleSpan(Typeface.ITALIC), 0, segmentName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spannableBuilder.append(subText);
                                // Multi-line must be enabled or the newline would not break the
                                // label onto two lines.
                                segmentButtons[j - 1].setSingleLine(false);
                                segmentButtons[j - 1].setText(spannableBuilder);
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        // A failed read leaves the plain "Segment N" label.
                        @Override
                        public void onFailure(@NonNull Exception e) {

                        }
                    });
        }
    }

    /**
     * Maps each of the 18 button IDs to its segment number; any other view keeps 0 and still
     * starts ShowSegmentActivity with that value.
     */
    @Override
    public void onClick(View v) {

        int segmentNumber = 0;
        switch (v.getId()) {
            case R.id.segment1Btn:
                segmentNumber = 1;
                break;
            case R.id.segment2Btn:
                segmentNumber = 2;
                break;
            case R.id.segment3Btn:
                segmentNumber = 3;
                break;
            case R.id.segment4Btn:
                segmentNumber = 4;
                break;
            case R.id.segment5Btn:
                segmentNumber = 5;
                break;
            case R.id.segment6Btn:
                segmentNumber = 6;
                break;
            case R.id.segment7Btn:
                segmentNumber = 7;
                break;
            case R.id.segment8Btn:
                segmentNumber = 8;
                break;
            case R.id.segment9Btn:
                segmentNumber = 9;
                break;
            case R.id.segment10Btn:
                segmentNumber = 10;
                break;
            case R.id.segment11Btn:
                segmentNumber = 11;
                break;
            case R.id.segment12Btn:
                segmentNumber = 12;
                break;
            case R.id.segment13Btn:
                segmentNumber = 13;
                break;
            case R.id.segment14Btn:
                segmentNumber = 14;
                break;
            case R.id.segment15Btn:
                segmentNumber = 15;
                break;
            case R.id.segment16Btn:
                segmentNumber = 16;
                break;
            case R.id.segment17Btn:
                segmentNumber = 17;
                break;
            case R.id.segment18Btn:
                segmentNumber = 18;
                break;

        }
        Intent intent = new Intent(this, ShowSegmentActivity.class);
        intent.putExtra("Segment", segmentNumber);
        startActivity(intent);

    }
}
