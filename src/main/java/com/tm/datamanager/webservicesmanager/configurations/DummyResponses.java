package com.tm.datamanager.webservicesmanager.configurations;

import java.util.HashMap;

public class DummyResponses {

    // Dummy file name (the request's path unless another is set) to response body
    public static HashMap<String, String> DUMMY_RESPONSES = new HashMap<>();
}
