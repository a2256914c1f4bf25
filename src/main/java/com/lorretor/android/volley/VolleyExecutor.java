/*
 * Bridges the app's network Request to Volley: execute wraps each Request in a VolleyRequest and
 * adds it to one queue, built and started on the first call. VolleyRequest feeds Volley the URL,
 * headers, form params or body taken from the Request, and on the network thread hands the reply's
 * status and text to the request's preprocessor. That same preprocessor object then goes to the
 * request's callback, together with the VolleyError on failure. The retry policy field is read
 * again by each execute call.
 */
package com.lorretor.android.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.lorretor.android.network.Request;
import com.lorretor.android.network.RequestResponse;
import com.lorretor.android.network.Util;
import com.lorretor.android.network.executor.RequestExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Runs Requests on a Volley queue over the given HttpStack (a HurlStack when built without one).
 * The queue starts with the first request. Replies are preprocessed on Volley's network thread
 * and reach the request's callback on the main thread; a non-2xx reply or a transport failure
 * arrives as the callback's error.
 */
public class VolleyExecutor implements RequestExecutor {
    /**
     * Separates multipart parts; getBodyContentType and multipartBody must use the same value or
     * the server cannot split the body.
     */
    private static final String BOUNDARY = "----VolleyExecutorBoundary";

    private final HttpStack mStack;
    /**
     * Null until the first execute; only touched inside the synchronized execute.
     */
    private RequestQueue mQueue;
    /**
     * When null, a request's own positive time-out picks the policy instead.
     */
    private RetryPolicy mRetryPolicy;

    public VolleyExecutor() {
        this(null);
    }

    /**
     * A null stack means a HurlStack is made when the queue is first built.
     */
    public VolleyExecutor(HttpStack stack) {
        mStack = stack;
    }

    /**
     * Applies to every request sent after this call.
     */
    public void setRetryPolicy(RetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
    }

    @Override
    public synchronized void execute(Request request) {
        if (mQueue == null) {
            // NoCache: replies are never stored or served from cache, so each request goes to the
            // network.
            mQueue = new RequestQueue(new NoCache(), new BasicNetwork(mStack != null ? mStack : new HurlStack()));
            mQueue.start();
        }
        VolleyRequest volleyRequest = new VolleyRequest(request);
        // An explicit policy wins over the request's time-out; with neither, Volley's default
        // policy stays.
        if (mRetryPolicy != null) {
            volleyRequest.setRetryPolicy(mRetryPolicy);
        } else if (request.getTimeOut() > 0) {
            // Time-out in ms, zero retries, backoff multiplier 1: a time-out of 5000 gives a
            // single attempt that waits 5000 ms.
            volleyRequest.setRetryPolicy(new DefaultRetryPolicy(request.getTimeOut(), 0, 1));
        }
        mQueue.add(volleyRequest);
    }

    private static class VolleyRequest extends com.android.volley.Request<RequestResponse> {
        private final Request mRequest;

        VolleyRequest(final Request request) {
            // For POST or PUT without a raw body the params travel in the body through getParams,
            // so the URL stays bare; otherwise they are formatted into the URL.
            super(request.getMethodType(), paramsInBody(request) ? request.getUrl()
                    : Util.formatURL(request.getUrl(), request.getRequestParams()), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures also hand the callback the preprocessor, which parseNetworkError
                    // may already have filled from the error reply.
                    request.getCallback().done(request.getPreprocessor(), error, request.getUrl());
                }
            });
            mRequest = request;
        }

        private static boolean paramsInBody(Request request) {
            // Example: POST with a null body gives true; POST with a body, or any GET, gives
            // false.
            return request.getBody() == null && (request.getMethodType() == Method.POST || request.getMethodType() == Method.PUT);
        }

        @Override
        public Map<String, String> getHeaders() {
            return mRequest.getHeaders();
        }

        @Override
        protected Map<String, String> getParams() {
            return mRequest.getRequestParams();
        }

        @Override
        public String getBodyContentType() {
            // File parts switch the whole body to multipart, whatever content type the request
            // names.
            if (!mRequest.getFileParts().isEmpty()) {
                return "multipart/form-data; boundary=" + BOUNDARY;
            }
            return mRequest.getContentType() != null ? mRequest.getContentType() : super.getBodyContentType();
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            try {
                if (!mRequest.getFileParts().isEmpty()) {
                    return multipartBody();
                }
                // A raw body is sent as UTF-8; without one, Volley's getBody encodes getParams.
                return mRequest.getBody() != null ? mRequest.getBody().getBytes("UTF-8") : super.getBody();
            } catch (IOException e) {
                // getBody may only declare AuthFailureError, so a missing file or failed write is
                // wrapped in it.
                throw new AuthFailureError("The request body could not be built", e);
            }
        }

        private byte[] multipartBody() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Every request param becomes a plain form-data part, ahead of the files.
            for (Map.Entry<String, String> param : mRequest.getRequestParams().entrySet()) {
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                        + "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes("UTF-8"));
            }
            for (Map.Entry<String, String> part : mRequest.getFileParts().entrySet()) {
                // The map value is a file path; only its last name segment is sent as filename, so
                // "/data/a/photo.jpg" gives "photo.jpg".
                File file = new File(part.getValue());
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + part.getKey()
                        + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                InputStream in = new FileInputStream(file);
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at end of file.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                out.write("\r\n".getBytes("UTF-8"));
            }
            // The closing delimiter adds "--" after the boundary and ends the body.
            out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            return out.toByteArray();
        }

        private void preprocess(NetworkResponse response) throws Exception {
            if (mRequest.getPreprocessor() != null) {
                // The body is decoded as UTF-8 whatever charset the reply declares.
                mRequest.getPreprocessor().processResponse(response.statusCode, new String(response.data, "UTF-8"));
            }
        }

        @Override
        protected Response<RequestResponse> parseNetworkResponse(NetworkResponse response) {
            try {
                preprocess(response);
                // The preprocessor itself is the delivered result; a null cache entry matches the
                // NoCache queue.
                return Response.success(mRequest.getPreprocessor(), null);
            } catch (Exception e) {
                // Any exception from the preprocessor turns a successful reply into a ParseError,
                // delivered through the error listener.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected VolleyError parseNetworkError(VolleyError error) {
            // Only errors that carry a reply, such as a non-2xx status, have a body to preprocess;
            // time-outs and connection failures skip it.
            if (error.networkResponse != null) {
                try {
                    preprocess(error.networkResponse);
                } catch (Exception e) {
                    // An error body need not be JSON; the preprocessor still holds its status and text.
                }
            }
            return error;
        }

        @Override
        protected void deliverResponse(RequestResponse response) {
            // Runs on the main thread and passes a null error, unlike the error listener.
            mRequest.getCallback().done(response, null, mRequest.getUrl());
        }
    }
}
