/*
 * Plain holder for the survey id, time stamp and range that Config loads from its preferences and
 * saves back.
 */
package com.nortafen.m2m.internal.geofence;

/**
 * The sniff-and-tell survey settings, kept with Config.
 */
public class SniffAndTellConfig {

    public String survey_id;
    public long surveyTimestamp;
    /**
     * Starts at 1, the same default Config uses when loading.
     */
    public long range_for_survey = 1;

    public void setSurvey_id(String survey_id) {
        this.survey_id = survey_id;
    }

    public void setSurveyTimestamp(long surveyTimestamp) {
        this.surveyTimestamp = surveyTimestamp;
    }

    public void setRange_for_survey(long range_for_survey) {
        this.range_for_survey = range_for_survey;
    }
}
