/*
 * One repository source: its base URL and whether it is enabled and built in.
 */
package com.peldeto.controlflex.repo;

public record RepoSource(String baseUrl, boolean enabled, boolean builtin) {}
