/*
 * The signed-in user's id, display name and avatar URL. LoginActivity stores it and downloads the
 * avatar from avatarUrl.
 */
package ru.pridelor.api.classes;

import java.io.Serializable;

public class Profile implements Serializable {

    private String id;
    private String name;
    private String avatarUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
