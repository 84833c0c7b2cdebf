package http2

import java.io.IOException
import okhttp3.internal.http2.ErrorCode

/** The message includes the error type, which may be a [preset error code][ErrorCode].  */
class StreamResetException(@JvmField val errorCode: ErrorCode) : IOException("stream was reset: $errorCode")
