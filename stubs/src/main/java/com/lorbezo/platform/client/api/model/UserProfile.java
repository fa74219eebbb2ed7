// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client.api.model;

import java.util.ArrayList;

public class UserProfile {
    public static class ProjectList extends ArrayList<Project> {
        public Project getByName(String name) {
            for (Project project : this) {
                if (name != null && name.equals(project.getName())) {
                    return project;
                }
            }
            return null;
        }
    }

    public static class Workspace {
        private String mId;
        private String mName;
        private boolean mIsProjectRequired;
        private ProjectList mProjects = new ProjectList();

        public String getName() { return mName; }

        public boolean isProjectRequired() { return mIsProjectRequired; }

        public ProjectList getProjects() { return mProjects; }
    }

    public static class Company {
        private String mCode;

        public String getCode() { return mCode; }
    }

    private String mEmail;
    private Workspace mWorkspace;
    private Company mCompany;

    public Workspace getWorkspace() { return mWorkspace; }

    public Company getCompany() { return mCompany; }
}
