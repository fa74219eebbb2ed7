package com.lorbezo.app.spub;

import com.lorbezo.platform.Serializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiFunction;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class SPubSettingsTest {
    private final List<String> mPrompts = new ArrayList<>();

    // answers in order; a prompt that allows a blank answer is recorded with "*"
    private BiFunction<String, Boolean, String> answers(String... answers) {
        Iterator<String> it = Arrays.asList(answers).iterator();
        return (prompt, blank) -> {
            mPrompts.add(prompt + (blank ? "*" : ""));
            return it.next();
        };
    }

    private static SPubSettings settings(String json) throws Exception {
        return new SPubSettings(Serializer.INSTANCE.readValue(json.replace('\'', '"'), SPubSettings.Settings.class));
    }

    @Test
    public void missingValuesArePromptedAndBlankAnswersTakeTheirDefault() throws Exception {
        SPubSettings s = settings("{'sandbox':{'cores':4},'software':{'code':'c','name':'n','description':'d',"
                + "'version':{'version':'1','versionCode':'1','mountBase':'/m','env':[]}}}");
        s.validateAll(answers("", "8", "linux", "", "", "", "5", "/p", ""));
        assertEquals(Arrays.asList("Please enter the software command:*", "Please enter the sandbox walltime:",
                "Please enter the sandbox os family:", "Please enter the sandbox os distro:",
                "Please enter the sandbox mpi type or leave blank for none:*", "Please enter the installation command:*",
                "Please enter the installation volume size in GB:", "Please enter the installation mount point:",
                "Please enter the package name:*"), mPrompts);
        assertEquals(Integer.valueOf(4), s.getSandbox().getCores());
        assertEquals(Integer.valueOf(8), s.getSandbox().getWalltime());
        assertNull(s.getSandbox().getDistro());
        assertEquals("none", s.getSandbox().getMpi());
        assertEquals("", s.getInstallation().getCommand());
        assertEquals(5, s.getInstallation().getVolumeSize());
        assertEquals("", s.getPackage().getName());
        assertEquals("", s.getSoftware().getVersion().getStdCommand());
        assertFalse(s.getSoftware().getIsInteractive());
        assertEquals("", s.getSoftware().getVersion().getMpiCommand());
        assertEquals("", s.getSoftware().getVersion().getSmpCommand());
        assertNull(s.getSoftware().getPngThumbnail());
    }

    @Test
    public void environmentVariablesAreAskedOneByOne() throws Exception {
        String version = "{'software':{'version':{'version':'1','versionCode':'1','mountBase':'/m','stdCommand':'x'%s}}}";
        SPubSettings.SoftwareVersion v = settings(String.format(version, "")).getSoftware().getVersion();
        v.validate(answers("2", "A", "1", "B", "2"));
        assertEquals(Arrays.asList("Please enter the number of environment variables you'd like to add:",
                "Please enter the name for environment variable 1:", "Please enter the value environment variable A:",
                "Please enter the name for environment variable 2:", "Please enter the value environment variable B:"), mPrompts);
        assertEquals("B=2", v.getEnv().get(1).getName() + "=" + v.getEnv().get(1).getValue());
        mPrompts.clear();
        v = settings(String.format(version, ",'env':[{'name':'HOME'},{'name':'X','value':'y'}]")).getSoftware().getVersion();
        v.validate(answers("/h"));
        assertEquals(Arrays.asList("Please enter the value environment variable HOME:"), mPrompts);
        assertEquals("/h", v.getEnv().get(0).getValue());
    }
}
