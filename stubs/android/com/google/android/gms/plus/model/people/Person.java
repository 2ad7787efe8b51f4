/*
 * Stand-in for Google+ Person (play-services-plus), which no registry serves: the profile getters
 * the app reads. The Google+ service is shut down, so nothing supplies a Person.
 */
package com.google.android.gms.plus.model.people;

import java.util.List;

public interface Person {
    boolean hasId();

    String getId();

    boolean hasGender();

    int getGender();

    Name getName();

    boolean hasBirthday();

    String getBirthday();

    boolean hasCurrentLocation();

    String getCurrentLocation();

    boolean hasOrganizations();

    List<Organizations> getOrganizations();

    interface Name {
        boolean hasFamilyName();

        String getFamilyName();

        boolean hasGivenName();

        String getGivenName();
    }

    interface Organizations {
        boolean hasType();

        int getType();

        boolean hasName();

        String getName();

        boolean hasStartDate();

        String getStartDate();

        boolean hasEndDate();

        String getEndDate();

        boolean hasTitle();

        String getTitle();
    }
}
