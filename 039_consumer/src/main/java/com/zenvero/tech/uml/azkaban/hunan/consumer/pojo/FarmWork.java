/*
 * Holds one farm-work record as a serializable bean. Lombok's @Data generates accessors, equals,
 * hashCode and toString, and the two byte-array getters are hand-written so they can carry Jackson
 * annotations.
 */
package com.zenvero.tech.uml.azkaban.hunan.consumer.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Data;

import java.io.Serializable;

/**
 * Lombok does not generate getLk or getWktPoly because methods with those names already exist, so
 * Jackson sees the annotated versions.
 */
@Data
public class FarmWork implements Serializable {
    private String did;
    private String jobStartTime;
    private String jobEndTime;
    private Integer jobTime;
    private Integer absoluteJobTime;
    private Double jobArea;
    private Double jobWidth;
    private Double avgDepth;
    private String TIME;
    private String province;
    private String city;
    private String district;
    private String sematicDescription;
    private Integer totalPoints;
    private Double centerLat;
    private Double centerLon;
    private String id;
    /**
     * For array fields, Lombok's generated equals and hashCode compare array contents rather than
     * references.
     */
    private byte[] lk;
    private byte[] wktPoly;
    private Double jobMileage;
    private Boolean jobMileageType;
    private Integer jobEquipment;
    private Integer jobType;
    private Double jobStartLon;
    private Double jobStartLat;
    private String currentBlockNumber;
    private Integer impeachFlag;
    private String impeachReason;
    private Double overlapArea;
    private Double histOverlapArea;

    // Binary fields are kept out of JSON output
    @JsonIgnore
    public byte[] getLk() {
        return lk;
    }

    /**
     * Ignoring the getter makes Jackson drop the whole property, so wktPoly is not filled from
     * incoming JSON either.
     */
    @JsonIgnore
    public byte[] getWktPoly() {
        return wktPoly;
    }
}
