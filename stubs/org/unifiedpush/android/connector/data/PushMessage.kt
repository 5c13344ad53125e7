// Stand-in for UnifiedPush's connector PushMessage: a push's bytes, and whether they were decrypted.
package org.unifiedpush.android.connector.data

class PushMessage(val content: ByteArray, val decrypted: Boolean)
