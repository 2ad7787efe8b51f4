/*
 * Tracks, per named section, which banner ads have been shown and which one was shown last, and
 * stores both in two private SharedPreferences files. It uses that record to pick the next banner.
 * setBannerViewed writes the record, and randomViewedBanner reads it through getUnviewedList and
 * contains, preferring unseen ads and avoiding an immediate repeat of the last one. Once every ad
 * in a section has been seen, the section's viewed set is cleared so the rotation starts over. The
 * single instance is built on the first getInstance call and needs Recruit's context to exist by
 * then.
 */
package com.solnevan.android.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.solnevan.android.common.Recruit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdManager {
  private static final String KEY_BANNER_VIEWED = "BANNER_VIEWED";
  private static final String KEY_BANNER_LAST_VIEWED = "BANNER_LAST_VIEWED";
  /**
   * Key under which each ad map holds its ID; getUnviewedList casts the value to String and
   * randomViewedBanner uses its toString.
   */
  public static final String ID = "Id";
  private SharedPreferences viewedPreferences = null;
  private SharedPreferences lastViewedPreferences = null;

  /**
   * Holder idiom: the JVM initialises INSTANCE once, on first access to this class, without
   * explicit locking.
   */
  private static class InstanceHolder {
    private static AdManager INSTANCE = new AdManager();
  }

  private AdManager() {
    Context context = Recruit.getContext();
    viewedPreferences = context.getSharedPreferences(KEY_BANNER_VIEWED, Context.MODE_PRIVATE);
    lastViewedPreferences = context.getSharedPreferences(KEY_BANNER_LAST_VIEWED, Context.MODE_PRIVATE);
  }

  public static AdManager getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Adds the ID to the section's viewed set, removes the section key, writes the grown set back,
   * then records the ID as the section's last viewed banner. All edits use apply, so they are
   * visible in memory at once and written to disk later.
   */
  public void setBannerViewed(String adIdString, String sectionName) {
    Set<String> adIds = viewedPreferences.getStringSet(sectionName, new HashSet<>());
    adIds.add(adIdString);

    clearIdsInSection(sectionName);

    SharedPreferences.Editor editor = viewedPreferences.edit();
    editor.putStringSet(sectionName, adIds);
    editor.apply();

    editor = lastViewedPreferences.edit();
    editor.putString(sectionName, adIdString);
    editor.apply();
  }

  public void clearIdsInSection(String sectionName) {
    SharedPreferences.Editor editor = viewedPreferences.edit();
    editor.remove(sectionName);
    editor.apply();
  }

  /**
   * A section with no stored set reads as empty, so any ID counts as unviewed.
   */
  public boolean contains(String adIdString, String sectionName) {
    Set<String> ids = viewedPreferences.getStringSet(sectionName,
                                                     new HashSet<>());
    return ids.contains(adIdString);
  }

  public List<Map<String, Object>> getUnviewedList(List<Map<String, Object>> adDataList,
                                                   String sectionName) {
    List<Map<String, Object>> unviewedList = new ArrayList<>();
    for (Map<String, Object> adData : adDataList) {
      String adId = (String) adData.get(ID);
      if (!contains(adId, sectionName)) {
        unviewedList.add(adData);
      }
    }
    return unviewedList;
  }

  /**
   * Returns null for a null or empty list, and the only entry for a one-item list whether viewed
   * or not. It does not mark its result as viewed, so the rotation only advances when
   * setBannerViewed is called.
   */
  public Map<String, Object> randomViewedBanner(List<Map<String, Object>> adDataList,
                                                String sectionName) {

    if (adDataList != null && adDataList.size() != 0) {
      if (adDataList.size() == 1) {
        return adDataList.get(0);
      }
      List<Map<String, Object>> unviewedList = getUnviewedList(adDataList, sectionName);
      if (unviewedList.size() > 0) {
        // Math.random() is in [0, 1), so with 3 unviewed ads the product is in [0, 3) and the cast
        // yields index 0, 1 or 2.
        int randomIndex = (int)(Math.random() * (unviewedList.size() - 1 + 1));
        Map<String, Object> randomAd = unviewedList.get(randomIndex);
        String lastViewId = lastViewedPreferences.getString(sectionName, "None");
        // With two or more unviewed ads, drawing the last shown one triggers a fresh draw, so the
        // same banner does not appear twice in a row. A single unviewed ad is returned even if it
        // was the last shown. "None" is the default when nothing has been recorded.
        if ((unviewedList.size() > 1) && lastViewId.equals(randomAd.get(AdManager.ID).toString())) {
          return randomViewedBanner(adDataList, sectionName);
        }
        return randomAd;
      } else {
        // Every ad has been seen, so clearing the section makes all of them unviewed and the retry
        // returns from the branch above.
        clearIdsInSection(sectionName);
        return randomViewedBanner(adDataList, sectionName);
      }
    }
    return null;
  }
}
