/*
 * Service contract for recording an image command's status and message content for one device.
 */
package com.zenvero.tech.service;

public interface PhoneGraphService {
    void updateStatus(String did, String commandNo, String imageName, int status, String content);
}
