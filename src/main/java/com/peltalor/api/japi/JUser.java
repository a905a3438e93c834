package com.peltalor.api.japi;

import com.peltalor.api.Apim;
import com.peltalor.api.User;

import java.util.HashSet;
import java.util.Set;

/**
 * A user that is logged in via PrismAPI
 */
public class JUser implements User {
    /**
     * Plain holder filled in at login. Nothing checks the values.
     */
    private String loginName;
    private String userId;
    private String userRole;
    private String senderLocationId;
    private Apim apim;
    private boolean logoffRequested;
    private boolean loggedIn;
    /**
     * Feature codes are held in a set, so adding the same code twice has no effect.
     */
    private Set<Integer> enabledFeatures = new HashSet<Integer>();
    
    /**
     * Sets the user's login name.
     * 
     * @param loginName
     *            The user's login name, as used to log in.
     */
    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }
    
    /**
     * Sets the user's ID.
     * 
     * @param userId
     *            The user's ID.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    /**
     * Sets the user's role.
     * The role represents the set of features that this user can access at
     * this particular installation.
     * 
     * @param userRole
     *            The user's role.
     */
    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }
    
    /**
     * Sets the user's sender location ID,
     * as indicated by the APIM.
     * 
     * @param senderLocationId
     *            The sender location ID.
     */
    public void setSenderLocationId(String senderLocationId) {
        this.senderLocationId = senderLocationId;
    }
    
    /**
     * Sets the user's API Manager
     * @param apim The user's API Manager
     */
    public void setApim(Apim apim) {
        this.apim = apim;
    }

    /**
     * Returns the user's login name.
     */
    public String getLoginName() {
        return loginName;
    }
    
    /**
     * {@inheritDoc}
     */
    public String getUserId() {
        return userId;
    }
    
    /**
     * Returns the user's role.
     */
    public String getUserRole() {
        return userRole;
    }
    
    /**
     * {@inheritDoc}
     */
    public String getSenderLocationId() {
        return senderLocationId;
    }
    
    /**
     * {@inheritDoc}
     */
    public Apim getApiM() {
        return apim;
    }

    /**
     * Internal - to record the features that are available to this user.
     * 
     * @param feature
     */
    public void add(int feature) {
        // The int is boxed. A feature that was never added simply reports as unsupported.
        enabledFeatures.add(feature);
    }

    /**
     * Internal - to check for availablility of certain feature to the user
     * 
     * @param feature
     * @return true if feature is supported
     */
    public boolean isFeatureSupported(int feature) {
        return enabledFeatures.contains(feature);
    }
    
    /**
     * Internal - disables a feature, removing it from the list of supported
     * features.
     * 
     * @param feature
     * @return returns true if feature was supported
     */
    public boolean disableFeature(int feature) {
        // Returns false when the feature was not enabled.
        return enabledFeatures.remove(feature);
    }
    
    /**
     * Only records the flag. Nothing here acts on it.
     */
    public void setLogoffRequested(boolean requested) {
        this.logoffRequested = requested;
    }
    
    public boolean isLogoffRequested() {
        return logoffRequested;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }
    
    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
}
