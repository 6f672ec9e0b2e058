/*
 * Binds Firestore waypoint documents to cards that show a name, a distance and a color keyed to
 * the waypoint's kind. FirestoreRecyclerAdapter supplies the live snapshot list. onBindViewHolder
 * reads the direction and units preferences on every bind, so a change shows on the next rebind.
 * Each card's background comes from colorPicker, which uses the first type only, and
 * testColorBrightness then picks black or white text for contrast. Taps go through WaypointHolder
 * to the listener set by setOnItemClickListener, along with the document snapshot at that
 * position.
 */
package app.briravia.themstguide;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;

import java.util.ArrayList;

public class WaypointsAdapter extends FirestoreRecyclerAdapter<WaypointCard, WaypointsAdapter.WaypointHolder> {

    private static final String TAG = "WaypointsAdapter";
    private OnItemClickListener listener;
    private SharedPreferences sharedPreferences;
    /**
     * Written by colorPicker on each call and returned from it. onBindViewHolder uses its own
     * local copy, so the field only carries the last pick between calls.
     */
    private String color = "#FFFFFF";
    /**
     * Total length of the segment, parsed once in the constructor; the text must be numeric or
     * construction throws NumberFormatException.
     */
    private double segmentMiles;
    private ViewGroup parentVG;

    public WaypointsAdapter(@NonNull FirestoreRecyclerOptions<WaypointCard> options, SharedPreferences sharedPreferences,
                            String segmentMiles) {
        super(options);
        this.sharedPreferences = sharedPreferences;
        this.segmentMiles = Double.parseDouble(segmentMiles);
    }

    @Override
    protected void onBindViewHolder(WaypointHolder holder, int position, WaypointCard model) {
        holder.waypointName.setText(model.getName());
        // Mile is stored as text on the model and must parse as a number. For the reverse
        // direction it becomes the distance from the far end: a segment of 12.5 and a mile of 3.2
        // give 9.3, shown as 9.30.
        double mile = Double.parseDouble(model.getMile());
        String hikingDirection = sharedPreferences.getString("HikingDirection", "CDJR");
        if (hikingDirection.equalsIgnoreCase("JRCD")) {
            mile = segmentMiles - mile;
        }

        String displayUnits = sharedPreferences.getString("Units", "Miles");
        // Kilometers is compared ignoring case, and any other value, including the default Miles,
        // shows miles. Both branches format to two decimals with the default locale, so the
        // decimal mark follows the device settings.
        if (displayUnits.equalsIgnoreCase("Kilometers")) {
            holder.waypointMile.setText(convertToKilometers(mile));
        } else {
            holder.waypointMile.setText(String.format("%.2f", mile));
        }

        // This local shadows the color field. The text color is derived from the same hex string
        // so that labels stay readable on both dark and light cards.
        String color = colorPicker(model.getTypes());
        holder.waypointCard.setCardBackgroundColor(Color.parseColor(color));
        String textColor = testColorBrightness(color);
        holder.waypointName.setTextColor(Color.parseColor(textColor));
        holder.waypointMile.setTextColor(Color.parseColor(textColor));
    }

    @Override
    public void onError(FirebaseFirestoreException e) {
        // Errors are passed to the base class and otherwise only logged here.
        super.onError(e);
        Log.d(TAG, "error: " + e);
    }

    @NonNull
    @Override
    public WaypointHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.waypoint_card, parent, false);
        parentVG = parent;
        return new WaypointHolder(v);
    }

    class WaypointHolder extends RecyclerView.ViewHolder {
        TextView waypointName;
        TextView waypointMile;
        CardView waypointCard;

        public WaypointHolder(@NonNull View itemView) {
            super(itemView);
            waypointName = itemView.findViewById(R.id.waypointNameText);
            waypointMile = itemView.findViewById(R.id.waypointMilesAwayText);
            waypointCard = itemView.findViewById(R.id.waypointCard);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position can be NO_POSITION while the list is changing, for example
                    // after the item was removed. Such taps, and taps made before a listener is
                    // set, are dropped. The snapshot is looked up at tap time, so it matches the
                    // current list rather than the list at bind time.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && listener != null) {
                        listener.onItemClick(getSnapshots().getSnapshot(position), position);
                    }
                }
            });

        }
    }

    /**
     * Implemented by WaypointsActivity to open a waypoint; position is the adapter position at the
     * moment of the tap.
     */
    public interface OnItemClickListener {
        void onItemClick(DocumentSnapshot documentSnapshot, int position);
    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    private String colorPicker(ArrayList<String> types) {

        // Default color when the waypoint has no types
        color = "#FFFFFF";

        if (types != null && !types.isEmpty()) {
            // Only the first type counts, so a waypoint listed as Water then Campsite gets the
            // Water blue. Matching is exact and case-sensitive, so labels must be spelled as in
            // the cases. Several kinds share one color.
            String firstType = types.get(0);

            switch (firstType) {
                case "Group Campsite":
                    color = "#4f7300";
                    break;
                case "Campsite":
                    color = "#486b01";
                    break;
                case "Restrooms":
                    color = "#3875d7";
                    break;
                case "Water":
                    color = "#007acc";
                    break;
                case "Grocery Store":
                    color = "#ff9100";
                    break;
                case "Swimming":
                    color = "#18b8a0";
                    break;
                case "Hotel":
                    color = "#ff9c08";
                    break;
                case "Shower":
                    color = "#67c547";
                    break;
                case "Parking":
                    color = "#0040ff";
                    break;
                case "Privy":
                    color = "#8c6112";
                    break;
                case "Paved Road":
                    color = "#454545";
                    break;
                case "Dirt Road":
                    color = "#9d7050";
                    break;
                case "View":
                    color = "#4f7300";
                    break;
                case "Alert":
                    color = "#ff8800";
                    break;
                case "Waterfall":
                    color = "#1a85cc";
                    break;
                case "Post Office":
                    color = "#3976d7";
                    break;
                case "Pond":
                    color = "#007acc";
                    break;
                case "Railroad":
                    color = "#3d3d3d";
                    break;
                case "Boating":
                    color = "#18b8a0";
                    break;
                case "Cabin":
                    color = "#66c547";
                    break;
                case "Shelter":
                    color = "#67c547";
                    break;
                case "Paddle":
                    color = "#40a125";
                    break;
                case "Cemetary":
                    color = "#9e9e9e";
                    break;
                case "Mountain":
                    color = "#965416";
                    break;
                case "Park Ranger":
                    color = "#3976d7";
                    break;
                case "Trail Angel":
                    color = "#f34648";
                    break;
                case "Pet":
                    color = "#ff9900";
                    break;
                case "Picnic":
                    color = "#66c547";
                    break;
                case "Bike":
                    color = "#40a125";
                    break;
                case "Library":
                    color = "#3875d7";
                    break;
                case "Laundry":
                    color = "#3875d7";
                    break;
                case "Music":
                    color = "#c259b6";
                    break;
                case "Restaurant":
                    color = "#ff0051";
                    break;
                case "Trail Xing":
                    color = "#9d7050";
                    break;
                case "Art":
                    color = "#c259b6";
                    break;
                case "Bad Water":
                    color = "#ff0000";
                    break;
                case "Geocache":
                    color = "#ff42e9";
                    break;
                case "POI":
                    color = "#0083ca";
                    break;
                case "Warning":
                    color = "#ff1c1c";
                    break;
                case "Park Office":
                    color = "#3976d7";
                    break;
                case "Drink":
                    color = "#ff0051";
                    break;
                case "Historic":
                    color = "#8f8f8f";
                    break;
                case "Bridge":
                    color = "#523815";
                    break;
                case "RV Camping":
                    color = "#486b01";
                    break;
                case "Hospital":
                    color = "#ff1a00";
                    break;
                case "Highway":
                    color = "#333333";
                    break;
                case "Seasonal Water":
                    color = "#007acc";
                    break;
                case "Climbing":
                    color = "#18b8a0";
                    break;
                case "Visitor's Center":
                    color = "#0040ff";
                    break;
                case "Gravel Road":
                    color = "#9d7050";
                    break;
                case "Tunnel":
                    color = "#9d7050";
                    break;
                case "Church":
                    color = "#b8a32e";
                    break;
                case "Winery":
                    color = "#ff0051";
                    break;
                case "Campground":
                    color = "#2ca32c";
                    break;
                case "River":
                    color = "#007acc";
                    break;
                case "Fishing":
                    color = "#00bcd9";
                    break;
                case "Stile":
                    color = "#ff8800";
                    break;
                case "Lodging":
                    color = "#ff9c08";
                    break;
                case "Store":
                    color = "#ff9100";
                    break;
                case "Bus":
                    color = "#0040ff";
                    break;
                case "Ferry":
                    color = "#3976d7";
                    break;
                case "Lake":
                    color = "#007acc";
                    break;
                // Any type not listed falls back to white, which testColorBrightness pairs with
                // black text, since white scores 255.
                default:
                    color = "#FFFFFF";
                    break;
            }
        }

        return color;
    }

    /**
     * Expects #RRGGBB: one leading character followed by six hex digits, as every colorPicker
     * value is. A shorter string throws StringIndexOutOfBoundsException.
     */
    private String testColorBrightness(String bgHexColor) {

        String returnColor;

        // Test Brightness of background color and return either black or white text..
        // Uses a weighted perceived-brightness formula.

        // Only works for hex colors like #ff0000

        // Change Hex Color to RGB
        StringBuilder redSB = new StringBuilder("00");
        // Each channel is two characters copied into a two-digit buffer and then parsed. For
        // #007acc, red is 00 = 0, green is 7a = 122 and blue is cc = 204.
        redSB.setCharAt(0, bgHexColor.charAt(1));
        redSB.setCharAt(1, bgHexColor.charAt(2));
        int r = hexToDecimal(redSB.toString());

        StringBuilder greenSB = new StringBuilder("00");
        greenSB.setCharAt(0, bgHexColor.charAt(3));
        greenSB.setCharAt(1, bgHexColor.charAt(4));
        int g = hexToDecimal(greenSB.toString());

        StringBuilder blueSB = new StringBuilder("00");
        blueSB.setCharAt(0, bgHexColor.charAt(5));
        blueSB.setCharAt(1, bgHexColor.charAt(6));
        int b = hexToDecimal(blueSB.toString());

        // The weights .299, .587 and .114 make green count most and blue least. For #007acc,
        // sqrt(122²×.587 + 204²×.114) ≈ 116.1, which is below the midpoint 127.5 of 0–255, so the
        // text is white. #ff9100 gives about 178.3, so its text is black.
        double v = Math.sqrt(r * r * .299 + g * g * .587 + b * b * .114);

        if (v < 127.5) {
            returnColor = "#FFFFFF";
        } else {
            returnColor = "#000000";
        }

        return returnColor;
    }

    /**
     * Reads hex digits of either case by folding them to upper case and accumulating left to
     * right. For 7A the steps are 7, then 16×7 + 10 = 122. Only the characters 0–9 and A–F are
     * looked up.
     */
    private static int hexToDecimal(String s) {

        String digits = "0123456789ABCDEF";
        s = s.toUpperCase();
        int val = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int d = digits.indexOf(c);
            val = 16 * val + d;
        }
        return val;
    }

    private String convertToKilometers(double mileIn) {
        // There are exactly 1.609344 km per mile, so 9.3 miles gives 14.967, formatted as 14.97.
        double km = mileIn * 1.609344;
        return String.format("%.2f", km);
    }
}
