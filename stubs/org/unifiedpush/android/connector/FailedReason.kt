// Stand-in for UnifiedPush's connector FailedReason (the library is not served here): why a
// registration failed.
package org.unifiedpush.android.connector

enum class FailedReason { INTERNAL_ERROR, NETWORK, ACTION_NOT_ALLOWED, VAPID_REQUIRED }
