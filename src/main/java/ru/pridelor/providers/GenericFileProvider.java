/*
 * Subclasses FileProvider with no overrides, so all file-sharing behavior is inherited unchanged.
 */
package ru.pridelor.providers;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider
{
}
