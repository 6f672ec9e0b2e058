package app.briravia.themstguide;

import android.util.Log;

import java.util.ArrayList;

//Holds the data of a waypoint card
public class WaypointCard {
    private static final String TAG = "WaypointCard";
    //these two fields hold the text values which will be set to the views
    private String Name, Mile;

    //This is the types array list for the different categories that this waypoint belongs to
    private ArrayList<String> Types;

    public WaypointCard() { //The no args constructor

    }

    /**
     * This is the contructor to set the data
     *
     * @param Name
     * @param Mile
     * @param Types
     */
    public WaypointCard(String Name, String Mile, ArrayList<String> Types) {
        // The types list is stored as passed, not copied.
        Log.d(TAG, "Constructor: Getting here");
        this.Name = Name;
        this.Mile = Mile;
        this.Types = Types;
    }

    //gets name
    public String getName() {
        return Name;
    }

    //gets mile
    public String getMile() {
        return Mile;
    }

    //gets types arraylist
    public ArrayList<String> getTypes() {
        return Types;
    }
}
