/*
 * Holds left and right ear transform strings and names in four lists, each marked @Expose so Gson
 * includes them when built to serialize only exposed fields; CardSetRenderView gets one from
 * sessionDataForWeb and uploads it through uploadCSS.
 */
package com.pridalia.vto.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class WebSessionMatrices {

    @Expose
    public List<String> leftTransforms = new ArrayList<>();
    @Expose
    public List<String> rightTransforms = new ArrayList<>();

    @Expose
    public List<String> leftNames = new ArrayList<>();
    @Expose
    public List<String> rightNames = new ArrayList<>();


    public List<String> getLeftTransforms() {
        return leftTransforms;
    }

    /**
     * Setters keep the given list itself, so a null argument replaces the empty default and later
     * getters return null.
     */
    public void setLeftTransforms(List<String> transforms) {
        this.leftTransforms = transforms;
    }

    public List<String> getRightTransforms() {
        return rightTransforms;
    }

    public void setRightTransforms(List<String> transforms) {
        this.rightTransforms = transforms;
    }

    public List<String> getLeftNames() {
        return leftNames;
    }

    public void setLeftNames(List<String> leftNames) {
        this.leftNames = leftNames;
    }

    public List<String> getRightNames() {
        return rightNames;
    }

    public void setRightNames(List<String> rightNames) {
        this.rightNames = rightNames;
    }

}
