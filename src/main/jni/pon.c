/*
 * The directory client behind Pon.omanko. It sends one request line, the search type and each
 * param separated by tabs, to the directory server at host:port, then reads one line a row: name,
 * phone, pref, city, address1, address2 and version, tab-separated, an empty field meaning null.
 * A closing line END, ABORT (more rows matched than were sent) or ERROR ends the answer.
 */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static const char *FIELDS[] = {"name", "phone", "pref", "city", "address1", "address2", "version"};

/* Java string to a malloc'ed UTF-8 copy. */
static char *utf8(JNIEnv *env, jstring s) {
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
	jstring charset = (*env)->NewStringUTF(env, "UTF-8");
	jbyteArray bytes = (*env)->CallObjectMethod(env, s, getBytes, charset);
	jsize len = (*env)->GetArrayLength(env, bytes);
	char *out = malloc(len + 1);
	(*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *) out);
	out[len] = '\0';
	(*env)->DeleteLocalRef(env, bytes);
	(*env)->DeleteLocalRef(env, charset);
	(*env)->DeleteLocalRef(env, stringClass);
	return out;
}

/* UTF-8 bytes to a Java string, or null when there are none. */
static jstring jstr(JNIEnv *env, const char *s) {
	size_t len = strlen(s);
	if (len == 0) {
		return NULL;
	}
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jmethodID init = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
	jstring charset = (*env)->NewStringUTF(env, "UTF-8");
	jbyteArray bytes = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) s);
	jstring out = (*env)->NewObject(env, stringClass, init, bytes, charset);
	(*env)->DeleteLocalRef(env, bytes);
	(*env)->DeleteLocalRef(env, charset);
	(*env)->DeleteLocalRef(env, stringClass);
	return out;
}

static int connectTo(const char *host, int port) {
	struct addrinfo hints, *res, *ai;
	char service[16];
	int fd = -1;
	memset(&hints, 0, sizeof hints);
	hints.ai_socktype = SOCK_STREAM;
	snprintf(service, sizeof service, "%d", port);
	if (getaddrinfo(host, service, &hints, &res) != 0) {
		return -1;
	}
	for (ai = res; ai != NULL; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
			break;
		}
		if (fd >= 0) {
			close(fd);
			fd = -1;
		}
	}
	freeaddrinfo(res);
	return fd;
}

static int sendAll(int fd, const char *buf, size_t len) {
	while (len > 0) {
		ssize_t n = send(fd, buf, len, 0);
		if (n <= 0) {
			return -1;
		}
		buf += n;
		len -= n;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_net_lorrolor_android_jpon_Pon_omanko(JNIEnv *env, jclass cls, jstring host,
		jint port, jstring searchType, jobjectArray params, jobject rh, jobject contentResolver) {
	char *hostName = utf8(env, host);
	int fd = connectTo(hostName, port);
	free(hostName);
	if (fd < 0) {
		return -1;
	}

	char *type = utf8(env, searchType);
	size_t len = strlen(type);
	char *request = type;
	jsize count = (*env)->GetArrayLength(env, params);
	for (jsize i = 0; i < count; i++) {
		jstring param = (*env)->GetObjectArrayElement(env, params, i);
		char *p = param == NULL ? strdup("") : utf8(env, param);
		request = realloc(request, len + strlen(p) + 3);
		request[len++] = '\t';
		strcpy(request + len, p);
		len += strlen(p);
		free(p);
	}
	request[len++] = '\n';
	int sent = sendAll(fd, request, len);
	free(request);
	FILE *in = fdopen(fd, "r");
	if (sent != 0 || in == NULL) {
		close(fd);
		return -1;
	}

	jclass contactClass = (*env)->FindClass(env, "net/lorrolor/android/jpon/Contact");
	jmethodID contactInit = (*env)->GetMethodID(env, contactClass, "<init>", "()V");
	jfieldID fields[7];
	for (int f = 0; f < 7; f++) {
		fields[f] = (*env)->GetFieldID(env, contactClass, FIELDS[f], "Ljava/lang/String;");
	}
	jclass rhClass = (*env)->GetObjectClass(env, rh);
	jmethodID addResult = (*env)->GetMethodID(env, rhClass, "addResult", "(Lnet/lorrolor/android/jpon/Contact;)V");
	jmethodID abortResult = (*env)->GetMethodID(env, rhClass, "abortResult", "()V");

	int rows = 0;
	int result = -1;
	char *line = NULL;
	size_t cap = 0;
	ssize_t n;
	while ((n = getline(&line, &cap, in)) > 0) {
		while (n > 0 && (line[n - 1] == '\n' || line[n - 1] == '\r')) {
			line[--n] = '\0';
		}
		if (strcmp(line, "END") == 0) {
			result = rows;
			break;
		}
		if (strcmp(line, "ABORT") == 0) {
			(*env)->CallVoidMethod(env, rh, abortResult);
			result = rows;
			break;
		}
		if (strcmp(line, "ERROR") == 0) {
			break;
		}
		jobject contact = (*env)->NewObject(env, contactClass, contactInit);
		char *field = line;
		for (int f = 0; f < 7 && field != NULL; f++) {
			char *tab = strchr(field, '\t');
			if (tab != NULL) {
				*tab = '\0';
			}
			jstring value = jstr(env, field);
			(*env)->SetObjectField(env, contact, fields[f], value);
			if (value != NULL) {
				(*env)->DeleteLocalRef(env, value);
			}
			field = tab == NULL ? NULL : tab + 1;
		}
		(*env)->CallVoidMethod(env, rh, addResult, contact);
		(*env)->DeleteLocalRef(env, contact);
		rows++;
	}
	free(line);
	fclose(in);
	return result;
}
