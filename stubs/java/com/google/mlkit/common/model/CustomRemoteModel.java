package com.google.mlkit.common.model;

/**
 * Stand-in of ML Kit's CustomRemoteModel: only a type CustomImageLabelerOptions names; nothing
 * downloads models here.
 */
public class CustomRemoteModel {
}
