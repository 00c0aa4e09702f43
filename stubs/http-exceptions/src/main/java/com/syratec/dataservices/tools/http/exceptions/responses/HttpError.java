/*
 * Stand-in for the outside HTTP exceptions library, which no registry serves: only the members
 * that the schema registry API and client call.
 */
package com.syratec.dataservices.tools.http.exceptions.responses;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * JSON body of a failed HTTP call: its status and the error details.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HttpError {

    private int code;
    private List<HttpErrorDetail> details;
}
