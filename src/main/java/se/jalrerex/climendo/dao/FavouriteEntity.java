/*
 * Holds one FAVOURITE row as plain fields ordered like FavouriteDao's columns. id is null until
 * FavouriteDao stores the insert's row id. cityId is a primitive defaulting to 0, and updatedAt
 * must be non-null before the entity is saved.
 */
package se.jalrerex.climendo.dao;

import java.util.Date;

public class FavouriteEntity {
    private Long id;
    private int cityId;
    private Integer forecastCityId;
    private String name;
    private String region;
    private String country;
    private String countryCode;
    private Date updatedAt;

    /**
     * Leaves id and all object fields null and cityId at 0, to be filled through the setters.
     */
    public FavouriteEntity() {
    }
    
    /**
     * Argument order follows the column order, which FavouriteDao.loadEntity depends on.
     */
    public FavouriteEntity(Long id, int cityId, Integer forecastCityId, String name, String region, String country, String countryCode, Date updatedAt) {
        this.id = id;
        this.cityId = cityId;
        this.forecastCityId = forecastCityId;
        this.name = name;
        this.region = region;
        this.country = country;
        this.countryCode = countryCode;
        this.updatedAt = updatedAt;
    }

    public Long getId() {
        return id;
    }

    /**
     * Written by FavouriteDao after insert; a null id makes the DAO treat the entity as not yet
     * saved.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Returns the held Date object itself, so mutating it mutates the entity.
     */
    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Integer getForecastCityId() {
        return forecastCityId;
    }

    public void setForecastCityId(Integer forecastCityId) {
        this.forecastCityId = forecastCityId;
    }
}
