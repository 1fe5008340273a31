/*
 * Builds people-suggestion requests for the discovery map and passes the results to a listener.
 * getPeople stores either an arrive time or a leave time, sets the role filter to "both", turns a
 * day option into a pipe-separated day list, and asks NetworkController for suggestions. On
 * success the shared suggestionsList is refilled and the listener gets the items plus their
 * numeric IDs. On error the list is left as it was. The listener is optional, and each callback
 * checks it for null.
 */
package com.dralevia.faxi.discoveryMap.helpers;

import androidx.annotation.NonNull;

import com.android.volley.VolleyError;
import com.dralevia.faxi.discoveryMap.searchPeople.BrowseCommunityItem;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.net.NetworkController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class MatchingHelper {

    /**
     * Holds the items from the last successful getPeople response and starts empty.
     */
    private ArrayList<BrowseCommunityItem> suggestionsList;
    private String searchFor = "";
    /**
     * Default arrive time until getPeople runs. getPeople sets one of arriveTime and leaveTime to
     * the given time and sets the other to empty.
     */
    private String arriveTime = "09:00";
    private String leaveTime = "";

    private MatchingHelperInterface matchingHelperInterface;

    public MatchingHelper()
    {
        suggestionsList = new ArrayList<>();
    }
    public void setMatchingHelperInterface(MatchingHelperInterface matchingHelperInterface) {
        this.matchingHelperInterface = matchingHelperInterface;
    }

    /**
     * Parses each item's uid string with Integer.valueOf and keeps list order. A non-numeric uid
     * throws NumberFormatException, and an empty list gives an empty result.
     */
    public ArrayList<Integer> getSuggestionListIDs(List<BrowseCommunityItem> items)
    {
        ArrayList<Integer> itemIDs = new ArrayList<>();
        for (BrowseCommunityItem item: items) {
            itemIDs.add(Integer.valueOf(item.getUid()));
        }
        return itemIDs;
    }

    public ArrayList<BrowseCommunityItem> getSuggestionsList() {
        return suggestionsList;
    }

    public String getSearchFor() {
        return searchFor;
    }

    public void setSearchFor(@NonNull String searchFor) {
        this.searchFor = searchFor;
    }

    private String getArriveTime() {
        return arriveTime;
    }

    private void setArriveTime(@NonNull String arriveTime) {
        this.arriveTime = arriveTime;
    }

    private String getLeaveTime() {
        return leaveTime;
    }

    private void setLeaveTime(@NonNull String leaveTime) {
        this.leaveTime = leaveTime;
    }

    /**
     * Picks the role opposite to the current user's. The driver check runs first, so a user who is
     * both driver and passenger searches for passengers. A user who is neither gets "both".
     */
    public void initSearchFor()
    {
        if (UserHelper.isDriver())
        {
            setSearchFor("passenger");
        }
        else if (UserHelper.isPassenger())
        {
            setSearchFor("driver");
        }
        else
        {
            setSearchFor("both");
        }
    }

    /**
     * Maps a day option to day codes, each followed by "|". 0 gives all seven days, 1 to 7 give
     * mon to sun singly, 8 gives mon to fri, 9 gives sat and sun, and any other value falls back
     * to today. For example, 3 returns "wed|".
     */
    private String getDaysForMatching(int dayOption)
    {
        String days = "";
        switch (dayOption)
        {
            case 0:
                days += "mon|tue|wed|thu|fri|sat|sun|";
                break;
            case 1:
                days += "mon" + "|";
                break;
            case 2:
                days += "tue" + "|";
                break;
            case 3:
                days += "wed" + "|";
                break;
            case 4:
                days += "thu" + "|";
                break;
            case 5:
                days += "fri" + "|";
                break;
            case 6:
                days += "sat" + "|";
                break;
            case 7:
                days += "sun" + "|";
                break;
            case 8:
                days += "mon|tue|wed|thu|fri|";
                break;
            case 9:
                days += "sat|sun|";
                break;
            default:
                days += getStringForToday();
                break;
        }

        return days;
    }

    /**
     * Uses a Calendar for the current time. DAY_OF_WEEK is 1 to 7, so every value matches a case
     * and the result is one code, such as "fri|".
     */
    private String getStringForToday()
    {
        Calendar cal = Calendar.getInstance();
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        String days = "";

        switch (dayOfWeek)
        {
            case Calendar.MONDAY:
                days += "mon" + "|";
                break;
            case Calendar.TUESDAY:
                days += "tue" + "|";
                break;
            case Calendar.WEDNESDAY:
                days += "wed" + "|";
                break;
            case Calendar.THURSDAY:
                days += "thu" + "|";
                break;
            case Calendar.FRIDAY:
                days += "fri" + "|";
                break;
            case Calendar.SATURDAY:
                days += "sat" + "|";
                break;
            case Calendar.SUNDAY:
                days += "sun" + "|";
                break;
        }

        return days;
    }

    /**
     * An arrive0leave1 of 0 treats timeForSuggestions as the arrive time, and any other value
     * treats it as the leave time. onGetPeopleCalled fires before the request is sent, and results
     * come back later through the anonymous callback.
     */
    public void getPeople(int arrive0leave1, int dayOption, String timeForSuggestions, int maxCount)
    {

        if (arrive0leave1 == 0)
        {
            setArriveTime(timeForSuggestions);
            setLeaveTime("");
        }
        else
        {
            setArriveTime("");
            setLeaveTime(timeForSuggestions);
        }

        // Whatever initSearchFor or setSearchFor set earlier is replaced here on every call.
        setSearchFor("both");

        if (matchingHelperInterface!= null)
        {
            matchingHelperInterface.onGetPeopleCalled();
        }

        NetworkController.getInstance().getUserSuggestions(getSearchFor(),
                getArriveTime(),
                getLeaveTime(),
                getDaysForMatching(dayOption),
                maxCount,
                false,
                new NetworkController.SuggestionListServerCallback() {
                    @Override
                    public void onSuccessResponse(List<BrowseCommunityItem> response) {
                        // The list is cleared and refilled instead of reassigned, so references
                        // already taken from getSuggestionsList see the new results.
                        suggestionsList.clear();
                        suggestionsList.addAll(response);

                        if (matchingHelperInterface!= null)
                        {

                            matchingHelperInterface.onMatchingSuccessResponse(response, getSuggestionListIDs(response));
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (matchingHelperInterface!= null)
                        {
                            matchingHelperInterface.onMatchingErrorResponse();
                        }
                    }
                });

        // Tracking depends on the searchFor value at this point. Objects.requireNonNull throws
        // NullPointerException if UserHelper has no current user when either branch runs.
        if (getSearchFor().equals("driver"))
        {
            FirebaseEvents.trackRouteMatchingSearchForDrivers(Objects.requireNonNull(UserHelper.getUser()).getId());
        } else if (getSearchFor().equals("passenger"))
        {
            FirebaseEvents.trackRouteMatchingSearchForPassengers(Objects.requireNonNull(UserHelper.getUser()).getId());
        }
    }

    /**
     * Callbacks for getPeople: onGetPeopleCalled comes before the request, then the success or
     * error callback comes from the network response.
     */
    public interface MatchingHelperInterface
    {
        void onMatchingSuccessResponse(List<BrowseCommunityItem> response, List<Integer> resultIDs);
        void onMatchingErrorResponse();
        void onGetPeopleCalled();
    }
}
