// Stand-in for com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
// (Google API Client for Android): the real one asks Google Play services for an OAuth token,
// which is sign-in service that can't be had here. This one sends each request of the served Drive
// client to the replacement Drive server on this machine (LocalDriveServer, setting
// orange.drive.dir), with the selected account as its bearer token.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.services.drive.LocalDriveServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer, HttpExecuteInterceptor {

    private Account selectedAccount;

    private GoogleAccountCredential() {
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setSelectedAccount(Account selectedAccount) {
        this.selectedAccount = selectedAccount;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
        request.setInterceptor(this);
    }

    @Override
    public void intercept(HttpRequest request) throws IOException {
        if (selectedAccount == null) {
            throw new IOException("No Google account selected");
        }
        InetSocketAddress server = LocalDriveServer.address();
        GenericUrl url = request.getUrl();
        url.setScheme("http");
        url.setHost(server.getHostString());
        url.setPort(server.getPort());
        request.getHeaders().setAuthorization("Bearer " + selectedAccount.name);
    }
}
