// Stand-in for Firebase Instance ID (stubs/): no Firebase service here.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
