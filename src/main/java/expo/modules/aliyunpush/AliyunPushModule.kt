/*
 * Registers an Expo module that JavaScript sees as AliyunPushNative; this definition sets only its
 * name.
 */
package expo.modules.aliyunpush

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * 阿里云推送 Expo Module
 */
class AliyunPushModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("AliyunPushNative")
    }
}
