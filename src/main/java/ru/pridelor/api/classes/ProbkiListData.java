/*
 * A ListData page with four extra strings for the traffic level and the weather.
 */
package ru.pridelor.api.classes;

/**
 * The traffic feed page; page 1 also carries the traffic level (icon, point) and the weather.
 */
public class ProbkiListData extends ListData {

    /**
     * All four stay null unless set, as on pages after the first.
     */
    private String icon;
    private String point;
    private String weatherIcon;
    private String weatherTemperature;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getPoint() {
        return point;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public String getWeatherIcon() {
        return weatherIcon;
    }

    public void setWeatherIcon(String weatherIcon) {
        this.weatherIcon = weatherIcon;
    }

    public String getWeatherTemperature() {
        return weatherTemperature;
    }

    public void setWeatherTemperature(String weatherTemperature) {
        this.weatherTemperature = weatherTemperature;
    }
}
