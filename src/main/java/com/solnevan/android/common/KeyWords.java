/*
 * Keeps two separate recent-search histories in the default SharedPreferences: a JSON array of
 * keyword and category objects under K_RECENT_SEARCH, and a comma-joined keyword string under
 * K_KEYWORD. Both skip a keyword already present (ignoring case) without reordering, and both keep
 * at most the six newest entries, oldest first.
 */
package com.solnevan.android.common;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.solnevan.android.policy.SharePreferencePolicy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyWords
{

    private static final String SPLIT_SYMBOL = ",";

    public static final String K_RECENT_SEARCH = "K_RECENT_SEARCH";
    public static final String K_KEYWORD = "K_KEYWORD";
    public static final String K_CATEGORY_ID = "K_CATEGORY_ID";
    public static final String K_CATEGORY_NAME = "K_CATEGORY_NAME";

    private static final int LIMIT = 6;

    public static void save(String keyword, int categoryId, String categoryName)
    {
        if(TextUtils.isEmpty(keyword))  return;

        SharedPreferences sharedPreferences = SharePreferencePolicy.getDefaultSharedPreferences();
        String savedKeyWord = sharedPreferences.getString(K_RECENT_SEARCH, "");
        JSONArray array = null;
        if(TextUtils.isEmpty(savedKeyWord))
        {
            array = new JSONArray();
        }
        else
        {
            try {
                // If the stored text does not parse, the call returns without saving, so the
                // stored history is left untouched.
                array = new JSONArray(savedKeyWord);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }

        for (int i = 0; i < array.length(); i++)
        {
            JSONObject item = null;
            try {
                item = array.getJSONObject(i);
                // An existing entry with the same keyword, ignoring case, ends the call; its
                // category is not updated and it is not moved to the end.
                if(keyword.equalsIgnoreCase(item.getString(K_KEYWORD)))
                {
                    return;
                }
            } catch (JSONException e) {
                // A malformed element is logged and skipped, but it stays in the array and still
                // counts toward the limit.
                e.printStackTrace();
            }

        }

        try{
            JSONObject item = new JSONObject();
            item.put(K_KEYWORD, keyword);
            item.put(K_CATEGORY_ID, categoryId);
            item.put(K_CATEGORY_NAME, categoryName);
            array.put(item);

            // After appending, seven entries become six by copying indices 1 to 6, which drops the
            // oldest entry at index 0.
            if(array.length() > LIMIT)
            {
                JSONArray _array = new JSONArray();
                for (int i = array.length() - LIMIT; i < array.length(); i++) {
                    _array.put(array.getJSONObject(i));
                }

                array = _array;
            }

            // commit writes synchronously on the calling thread; its success result is ignored.
            sharedPreferences.edit().putString(K_RECENT_SEARCH, array.toString()).commit();

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void save(String keyword)
    {
        if(TextUtils.isEmpty(keyword))  return;

        SharedPreferences sharedPreferences = SharePreferencePolicy.getDefaultSharedPreferences();
        StringBuilder stringBuilder = new StringBuilder();
        String savedKeyWord = sharedPreferences.getString(K_KEYWORD, "");
        if(!TextUtils.isEmpty(savedKeyWord))
        {
            String[] array = savedKeyWord.split(SPLIT_SYMBOL);
            for (String saved : array)
            {
                if(keyword.equalsIgnoreCase(saved))
                {
                    return;
                }
            }

            //如果LIMIT个关键词，则取后(LIMIT - 1)个，并将新填加的关键词加入其中
            if(array.length == LIMIT)
            {
                // For "a,b,c,d,e,f," and keyword "g" this copies b through f, and the append below
                // gives "b,c,d,e,f,g,".
                for (int i = 1; i < array.length; i++) {
                    stringBuilder.append(array[i] + SPLIT_SYMBOL);
                }
            }
            else
            {
                stringBuilder.append(savedKeyWord);
            }
        }

        // Every stored keyword, including the last, is followed by a comma; split drops the
        // trailing empty piece when reading.
        stringBuilder.append(keyword + SPLIT_SYMBOL);
        sharedPreferences.edit().putString(K_KEYWORD, stringBuilder.toString()).commit();
    }


    public static String[] getKeywords()
    {
        SharedPreferences sharedPreferences = SharePreferencePolicy.getDefaultSharedPreferences();
        String savedKeyWord = sharedPreferences.getString(K_KEYWORD, "");
        if(!TextUtils.isEmpty(savedKeyWord))
        {
            // Keywords come back oldest first, in the order they were saved.
            return savedKeyWord.split(SPLIT_SYMBOL);
        }

        return  new String[0];
    }


    public static JSONArray getRecentSearch()
    {
        SharedPreferences sharedPreferences = SharePreferencePolicy.getDefaultSharedPreferences();
        String savedKeyWord = sharedPreferences.getString(K_RECENT_SEARCH, "");

        try {
            // A stored value that is not a JSON array makes this return null, so callers must
            // check for null.
            return new JSONArray(savedKeyWord);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
