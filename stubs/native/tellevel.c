/*
 * Stand-in for the game-shield SDK's native library libtellevel (the vendor's .so is not served).
 * Init accepts any non-empty key; while initialised, the player IP is this machine's first
 * non-loopback IPv4 address (127.0.0.1 if none). Only the four methods that are called are here.
 */
#include <jni.h>
#include <string.h>
#include <arpa/inet.h>
#include <ifaddrs.h>
#include <netinet/in.h>

static int initialised = 0;

JNIEXPORT jint JNICALL Java_com_tellevel_TelleVel_tellevelInit(JNIEnv *env, jobject self, jstring key) {
    initialised = key != NULL && (*env)->GetStringUTFLength(env, key) > 0;
    return initialised ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_tellevel_TelleVel_tellevelDeInit(JNIEnv *env, jobject self) {
    initialised = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_tellevel_TelleVel_tellevelReInit(JNIEnv *env, jobject self) {
    return initialised ? 0 : -1;
}

JNIEXPORT jstring JNICALL Java_com_tellevel_TelleVel_tellevelGetPlayerIp(JNIEnv *env, jobject self) {
    char ip[INET_ADDRSTRLEN] = "";
    struct ifaddrs *list, *it;
    if (initialised) {
        strcpy(ip, "127.0.0.1");
        if (getifaddrs(&list) == 0) {
            for (it = list; it != NULL; it = it->ifa_next) {
                if (it->ifa_addr != NULL && it->ifa_addr->sa_family == AF_INET) {
                    struct in_addr addr = ((struct sockaddr_in *) it->ifa_addr)->sin_addr;
                    if ((ntohl(addr.s_addr) >> 24) != 127) {
                        inet_ntop(AF_INET, &addr, ip, sizeof ip);
                        break;
                    }
                }
            }
            freeifaddrs(list);
        }
    }
    return (*env)->NewStringUTF(env, ip);
}
