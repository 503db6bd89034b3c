// Stand-in for the social SDK's request methods: not the SDK. Only what Application_Android calls.
package com.facebook;

/**
 * Only POST exists here; the SDK's enum also has GET and DELETE.
 */
public enum HttpMethod { POST }
