/*
 * Menu entry with a fixed title. It opens a site-services list fragment built from an empty bundle
 * and linked back to this entry.
 */
package ru.pridelor.bricks;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pridelor.brickfragments.SiteServicesListFragment;

///// <summary>
///// Брик для сервисов сайта
///// </summary>
public class SiteServices extends Brick {

    @Override
    public Fragment createFragment() {
        return SiteServicesListFragment.newInstance(
                new Bundle()
        ).setBrickInfo(this);
    }

    @Override
    public String getTitle() {
        return "Сервисы на сайте";
    }

}
