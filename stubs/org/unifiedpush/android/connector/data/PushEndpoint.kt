// Stand-in for UnifiedPush's connector PushEndpoint: the URL the server pushes to.
package org.unifiedpush.android.connector.data

class PushEndpoint(val url: String)
