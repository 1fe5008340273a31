/*
 * Moves JSON parsing, sorting and filtering off the main thread: each function launches a
 * coroutine on the IO dispatcher, does its work there, then switches to the main dispatcher to
 * hand the result to the given callback. The functions share no state besides the log tag. Each
 * call builds its own new CoroutineScope and returns nothing, so the caller gets no job to cancel
 * or wait on.
 */
package com.dralevia.faxi.utils

import android.content.Context

import com.dralevia.faxi.discoveryMap.searchPeople.BrowseCommunityItem
import com.dralevia.faxi.log.Logger
import com.dralevia.faxi.model.UserHelper
import com.dralevia.faxi.model.entities.Home
import com.dralevia.faxi.net.NetworkController
import com.dralevia.faxi.net.ResponseParser

import java.util.ArrayList
import java.util.Collections

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

object BackgroundUtilsKotlin {

    private const val TAG = "BackgroundUtilsKotlin"

    /**
     * If parsing throws a JSONException, nothing is added, and the callback still gets
     * onSuccessResponse with an empty list.
     */
    fun parseMessagesTask(mCallback: NetworkController.MessagesListServerCallback, mResponse: JSONObject) {

        CoroutineScope(Dispatchers.IO).launch {
            val messages = arrayListOf<Any>()

            try {
                Logger.debug(TAG, "Messages response arrived")
                messages.addAll(ResponseParser.parseMessagesResponse(mResponse))
            } catch (e: JSONException) {
                e.printStackTrace()
                Logger.error(TAG, "JSONException $Unit")
                e.printStackTrace()
            }

            // The callback runs on the main thread, so it can update the UI directly.
            withContext(Dispatchers.Main) {
                // The list holds only parsed messages; the cast lets it match the callback's element type
                @Suppress("UNCHECKED_CAST")
                mCallback.onSuccessResponse(messages as List<Nothing>)
            }
        }
    }


    /**
     * Same flow as parseTicketsTask's message sibling; the context and uid are passed straight
     * through to the ticket parser.
     */
    fun parseTicketsTask(mContext: Context, mCallback: NetworkController.TicketListServerCallback, mResponse: JSONObject,
                         mUid: String) {
        CoroutineScope(Dispatchers.IO).launch {
            val tickets = arrayListOf<Any>()

            try {
                Logger.debug(TAG, "Tickets response arrived")
                tickets.addAll(ResponseParser.parseTickets(mContext, mResponse, mUid))
            } catch (e: JSONException) {
                e.printStackTrace()
                Logger.error(TAG, "JSONException $Unit")
                e.printStackTrace()
            }

            withContext(Dispatchers.Main) {
                // The list holds only parsed tickets; the cast lets it match the callback's element type
                @Suppress("UNCHECKED_CAST")
                mCallback.onSuccessResponse(tickets as List<Nothing>)
            }
        }
    }


    fun sortList(list: ArrayList<BrowseCommunityItem>, mCallback: NetworkController.SuggestionListServerCallback) {
        // The copy is taken on the calling thread before the coroutine starts, so the caller's
        // list is never reordered, and later changes to it don't reach the result.
        val result = ArrayList(list)

        CoroutineScope(Dispatchers.IO).launch {
            // Collections.sort is stable, so items that the comparator scores equal keep their
            // input order.
            Collections.sort(result, SuggestionsScoreComparator())

            withContext(Dispatchers.Main) {
                mCallback.onSuccessResponse(result)
            }
        }
    }

    fun filterUsers(inputList: ArrayList<Int>, onlyDrivers: Boolean, onlyDedicatedDrivers: Boolean, smoking: Boolean,
                    gender: Int, mCallback: NetworkController.FilterListCallback) {

        CoroutineScope(Dispatchers.IO).launch {
            val outputlist = arrayListOf<Int>()
            // The selected organisation is read when the coroutine runs on the IO thread, not at
            // call time.
            val org = UserHelper.getSelectedOrganisation()

            UserHelper.getHomesInOrganisationFromListWithFilters(org.id, inputList, onlyDrivers, onlyDedicatedDrivers,
                                                                 smoking, gender)
                    .forEach { home: Home -> outputlist.add(home.uid.toInt()) }

            withContext(Dispatchers.Main) {
                mCallback.onSuccessResponse(outputlist)
            }
        }
    }
}
