/*
 * Registers the spub command as a two-level argparse4j subparser tree with two groups, tile and
 * sandbox, each holding its own subcommands. Each leaf parser stores its Command object under the
 * "spub-cmd" key, and execute looks that object up in the parsed namespace and delegates to it
 * with the same settings and namespace.
 */
package com.lorbezo.app.spub.commands;

import com.google.common.collect.ImmutableMap;
import com.lorbezo.app.ClientAppSettings;
import com.lorbezo.app.commands.Command;
import com.lorbezo.app.spub.commands.sandbox.SandboxConnectCommand;
import com.lorbezo.app.spub.commands.sandbox.SandboxListCommand;
import com.lorbezo.app.spub.commands.sandbox.SandboxLogsCommand;
import com.lorbezo.app.spub.commands.sandbox.SandboxResumeCommand;
import com.lorbezo.app.spub.commands.sandbox.SandboxSuspendCommand;
import com.lorbezo.app.spub.commands.sandbox.SandboxTerminateCommand;
import com.lorbezo.app.spub.commands.sandbox.SandboxUploadFileCommand;
import com.lorbezo.app.spub.commands.tile.TileCreateCommand;
import com.lorbezo.app.spub.commands.tile.TilePublishCommand;
import com.lorbezo.app.util.Authenticator;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;
import net.sourceforge.argparse4j.inf.Subparsers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SPubCommand implements Command {

	protected static final Logger CONSOLE_LOG = LoggerFactory.getLogger("consoleLogger");

	private final Authenticator mAuthenticator;
	private final PrintStream mOutput;

	public SPubCommand(Authenticator authenticator, PrintStream output) {
		mAuthenticator = authenticator;
		// The output stream is required; the authenticator is passed through to the subcommands
		// unchecked.
		mOutput = Objects.requireNonNull(output);
	}
	
	@Override
	public String getName() {
		return "spub";
	}

	@Override
	public void configureParser(ArgumentParser parser) {

		// ImmutableMap keeps insertion order, so the groups appear as tile then sandbox in help.
		// The resume, suspend, terminate and upload-file commands receive no output stream.
		ImmutableMap<String, List<Command>> commands = ImmutableMap.<String, List<Command>>builder()
			.put("tile", List.of(
					new TileCreateCommand(mAuthenticator, mOutput),
					new TilePublishCommand(mAuthenticator, mOutput)
				))
			.put("sandbox", Arrays.asList(
					new SandboxConnectCommand(mAuthenticator, mOutput),
					new SandboxListCommand(mAuthenticator, mOutput),
					new SandboxLogsCommand(mAuthenticator, mOutput), 
					new SandboxResumeCommand(mAuthenticator),
					new SandboxSuspendCommand(mAuthenticator),
					new SandboxTerminateCommand(mAuthenticator),
					new SandboxUploadFileCommand(mAuthenticator)
			))
			.build();
		
		Subparsers subparsers = parser.addSubparsers();
		
		// The custom metavar lists the group names in help, e.g. "{tile,sandbox}".
		subparsers.metavar("{" + commands.keySet().stream().collect(Collectors.joining(",")) + "}");
		
		for (Map.Entry<String, List<Command>> pair : commands.entrySet()) {
			String sPubCmd = pair.getKey();
			List<Command> subCommands = pair.getValue();
						
			Subparser subparser = subparsers.addParser(sPubCmd);
		    
		    Subparsers subSubParsers = subparser.addSubparsers();
		    subSubParsers.metavar("{" + subCommands.stream().map(c -> c.getName()).collect(Collectors.joining(",")) + "}");
		    
		    for (Command c : subCommands) {
		    	// The setDefault on each leaf is what execute reads back; each command then adds
		    	// its own arguments to its parser.
		    	Subparser cParser = subSubParsers.addParser(c.getName()).setDefault("spub-cmd", c);
		    	c.configureParser(cParser);
		    }
			
		}
	}

	@Override
	public void execute(ClientAppSettings settings, Namespace ns) throws IOException, InterruptedException {
		// Holds the leaf command chosen on the command line, as stored by setDefault during parser
		// setup.
		Command sPubCmd = ns.get("spub-cmd");
		sPubCmd.execute(settings, ns);		
	}

}
