/*
 * Checks an audio package against the requested language and an approved digest map before import,
 * and throws on the first check that fails.
 */
package app.audio;

import java.util.Map;

import app.channel.ImportException;

/** Checks of an audio package against what the app side approved for import. */
public final class PackageVerifier {
    /**
     * The package must be in the language the import asked for, and its manifest digest must be
     * the one approved for its package id. Either mismatch throws an ImportException whose code and
     * message reach the caller unchanged.
     */
    public static void verifyPackage(String requestedLanguage, String packageLanguage, String packageId, String manifestSha256, Map approved) throws ImportException {
        // Language is checked first, so a package that fails both checks reports the language
        // mismatch.
        if (!requestedLanguage.equals(packageLanguage)) {
            throw new ImportException("package_language_mismatch", "音频包语言与所选语言不一致，请重新选择");
        }
        // An id missing from approved yields null, which never equals the digest, and the match is
        // exact and case-sensitive.
        if (!manifestSha256.equals(approved.get(packageId))) {
            throw new ImportException("package_not_approved", "音频包未经授权或版本不符，请下载最新音频包后导入");
        }
    }
}
