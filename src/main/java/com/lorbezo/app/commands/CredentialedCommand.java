/*
 * Provides the template for subcommands that need an authenticated connection. configureParser
 * adds a mutually exclusive credentials group and then the subclass's own arguments. execute
 * authenticates first and passes the resulting clients to doExecute, turning platform API errors
 * into application errors. Subclasses share three helpers: initializeApp, fileFilter and toJson.
 */
package com.lorbezo.app.commands;

import com.google.common.collect.Lists;
import com.lorbezo.app.ClientApp;
import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.RescaleClientApplicationException;
import com.lorbezo.app.ScriptClientApp;
import com.lorbezo.app.util.Authenticator;
import com.lorbezo.app.util.FileFilter;
import com.lorbezo.platform.Serializer;
import com.lorbezo.platform.client.RescaleApiException;

import java.io.IOException;
import java.util.List;

import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.MutuallyExclusiveGroup;
import net.sourceforge.argparse4j.inf.Namespace;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;

/** A command that talks to the platform: adds the credential flags and builds the clients before it runs. */
public abstract class CredentialedCommand implements Command {
    /**
     * Used twice: to add the credential arguments to the parser and to authenticate when the
     * command runs.
     */
    private final Authenticator mAuthenticator;

    public CredentialedCommand(Authenticator authenticator) {
        mAuthenticator = authenticator;
    }

    @Override
    public void configureParser(ArgumentParser parser) {
        // The group lets the user give at most one of the credential forms.
        MutuallyExclusiveGroup credsGroup = parser.addMutuallyExclusiveGroup();
        mAuthenticator.credentialsProvider().addCredsArgument(credsGroup);
        doConfigureParser(parser);
    }

    @Override
    public void execute(ClientAppSettings settings, Namespace ns) throws IOException, InterruptedException {
        try {
            // Authentication runs before any subclass code. An API error thrown by authenticate or
            // by doExecute is converted the same way.
            doExecute(settings, ns, mAuthenticator.authenticate(settings, ns));
        } catch (RescaleApiException e) {
            // The platform's own message is what the user needs, not a stack trace.
            throw new RescaleClientApplicationException(e.getMessage(), e.getMessage());
        }
    }

    protected abstract void doConfigureParser(ArgumentParser parser);

    protected abstract void doExecute(ClientAppSettings settings, Namespace ns, Authenticator.Clients clients)
            throws IOException, InterruptedException;

    /**
     * Builds an app with no input file, for commands that act on existing jobs or desktops. Its
     * output is System.out, not the stream a command was built with.
     */
    protected ClientApp initializeApp(ClientAppSettings settings, Authenticator.Clients clients) {
        return new ScriptClientApp(clients.getMetadataClient(), null, settings, clients.getStorageClient(),
                clients.getStorageSettings(), System.out);
    }

    /** The file selection of CommonArguments.fileFilter, fileExclude and fileSearch. */
    protected static FileFilter fileFilter(Namespace ns) {
        // Reads the dest names "search", "excludeSearchTerm" and "globs", so those arguments must
        // be registered under these names. Globs match without regard to case.
        return new FileFilter(
                ns.get("search"),
                ns.get("excludeSearchTerm"),
                new WildcardFileFilter((List<String>) ns.get("globs"), IOCase.INSENSITIVE));
    }

    protected static String toJson(Object value) throws IOException {
        // An Iterable that is not a Collection is copied into a list so it is written as a JSON
        // array. Collections, maps and single objects are written as they are.
        Object printable = value instanceof Iterable && !(value instanceof java.util.Collection) ? Lists.newArrayList((Iterable<?>) value) : value;
        // Uses the shared Serializer with pretty printing, so the JSON spans several indented
        // lines.
        return Serializer.INSTANCE.writerWithDefaultPrettyPrinter().writeValueAsString(printable);
    }
}
