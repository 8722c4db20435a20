/*
 * Stand-in for Paper's com.destroystokyo.paper.profile.PlayerProfile interface.
 */
package com.destroystokyo.paper.profile;

public interface PlayerProfile {
    void setProperty(ProfileProperty property);
}
