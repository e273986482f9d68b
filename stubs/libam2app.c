/*
 * A plain stand-in for libam2app.so, the system's native client library behind VelronexMobile.
 * The real library talks to the TrueSuite Mobile server and the fingerprint sensor, which can't be
 * had here; this one keeps credentials, secrets, applications, enrollments and nav settings in
 * memory for the life of the process, and prints on standard error the screens and prompts the
 * system would show. Statuses: 0 success, 4 bad argument, STATUS_NOT_FOUND for "not found" and
 * "already there".
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define STATUS_OK 0
#define STATUS_BAD_ARGUMENT 4
#define STATUS_NOT_FOUND 1
#define SECRET_FLAG 2
#define MAX_TEMPLATES 32

typedef struct Bytes
{
	jbyte *data;
	int length;		/* -1 for a null array */
} Bytes;

typedef struct Credential
{
	struct Credential *next;
	int id;
	int secret;
	int access;
	Bytes label;
	Bytes data;
	char *name;
} Credential;

typedef struct Application
{
	struct Application *next;
	Bytes guid;
	char *name;
} Application;

static Credential *credentials = NULL;
static Application *applications = NULL;
static char *templates[MAX_TEMPLATES];
static int templateCount = 0;
static char *navXml = NULL;
static int nextCredentialId = 1;

/* Copies the first size bytes of the array; length -1 when the array is null or they don't fit. */
static Bytes readPrefix(JNIEnv *env, jbyteArray array, jint size)
{
	Bytes bytes = { NULL, -1 };

	if (array != NULL && size >= 0 && size <= (*env)->GetArrayLength(env, array))
	{
		bytes.length = size;
		bytes.data = malloc(size + 1);
		(*env)->GetByteArrayRegion(env, array, 0, size, bytes.data);
	}
	return bytes;
}

static Bytes readBytes(JNIEnv *env, jbyteArray array)
{
	return readPrefix(env, array, array == NULL ? -1 : (*env)->GetArrayLength(env, array));
}

static int sameBytes(Bytes a, Bytes b)
{
	return a.length == b.length && (a.length <= 0 || memcmp(a.data, b.data, a.length) == 0);
}

static char *readString(JNIEnv *env, jstring string)
{
	if (string == NULL)
	{
		return NULL;
	}
	const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, string, chars);
	return copy;
}

static int readInt(const jbyte *p)
{
	const unsigned char *u = (const unsigned char *)p;
	return (u[0] << 24) | (u[1] << 16) | (u[2] << 8) | u[3];
}

/* Walks the extras block; with show set, prints what the system would show. */
static int walkExtras(Bytes block, int show)
{
	if (block.length < 8 || readInt(block.data) != block.length)
	{
		return STATUS_BAD_ARGUMENT;
	}
	int count = readInt(block.data + 4);
	int offset = 8;

	for (int i = 0; i < count; i++)
	{
		if (offset + 8 > block.length)
		{
			return STATUS_BAD_ARGUMENT;
		}
		int code = readInt(block.data + offset);
		int size = readInt(block.data + offset + 4);
		offset += 8;
		if (size <= 0 || size > block.length - offset || offset + (size + 3) / 4 * 4 > block.length)
		{
			return STATUS_BAD_ARGUMENT;
		}
		const char *text = (const char *)block.data + offset;
		offset += (size + 3) / 4 * 4;
		if (!show || code == 15 || code == 16)
		{
			continue;	/* the API and permission keys are not shown */
		}
		if (code == 12)
		{
			fprintf(stderr, "[am2app stand-in] dialog: %.*s\n", size - 1, text);
		}
		else if (code == 13)
		{
			fprintf(stderr, "[am2app stand-in] screen: %.*s\n", size - 1, text);
		}
		else if (code == 14)
		{
			fprintf(stderr, "[am2app stand-in] client: %.*s\n", size - 1, text);
		}
		else
		{
			fprintf(stderr, "[am2app stand-in] generic %d: %.*s\n", code, size - 1, text);
		}
	}
	return STATUS_OK;
}

static int checkExtras(JNIEnv *env, jbyteArray extras)
{
	if (extras == NULL)
	{
		return STATUS_OK;
	}
	Bytes block = readBytes(env, extras);
	int status = walkExtras(block, 0);

	if (status == STATUS_OK)
	{
		walkExtras(block, 1);
	}
	free(block.data);
	return status;
}

static Credential **findCredentialById(int id)
{
	Credential **link = &credentials;

	while (*link != NULL && (*link)->id != id)
	{
		link = &(*link)->next;
	}
	return link;
}

static Credential *findCredentialByLabel(Bytes label, int secret)
{
	Credential *credential = credentials;

	while (credential != NULL && !(credential->secret == secret && sameBytes(credential->label, label)))
	{
		credential = credential->next;
	}
	return credential;
}

static void freeCredential(Credential *credential)
{
	free(credential->label.data);
	free(credential->data.data);
	free(credential->name);
	free(credential);
}

static jint amStoreCredential(JNIEnv *env, jobject self, jobject stam, jbyteArray aLabel, jbyteArray aExtras,
	jbyteArray aCredBlob, jint aCredSize, jstring aName, jbyteArray nonce, jint aAccess, jintArray aCredID)
{
	int status = checkExtras(env, aExtras);
	Bytes data = readPrefix(env, aCredBlob, aCredSize);

	if (status != STATUS_OK || aCredID == NULL || data.length < 0)
	{
		free(data.data);
		return STATUS_BAD_ARGUMENT;
	}
	Bytes label = readBytes(env, aLabel);
	int secret = (aAccess & SECRET_FLAG) != 0;

	if (findCredentialByLabel(label, secret) != NULL)
	{
		free(label.data);
		free(data.data);
		return STATUS_NOT_FOUND;
	}
	Credential *credential = calloc(1, sizeof(Credential));
	credential->id = nextCredentialId++;
	credential->secret = secret;
	credential->access = aAccess;
	credential->label = label;
	credential->data = data;
	credential->name = readString(env, aName);
	credential->next = credentials;
	credentials = credential;
	(*env)->SetIntArrayRegion(env, aCredID, 0, 1, &credential->id);
	return STATUS_OK;
}

static jint amGetCredential(JNIEnv *env, jobject self, jobject stam, jbyteArray aLabel, jbyteArray aExtras,
	jbyteArray aCredBlob, jintArray aCredSize, jint aAccessFlags)
{
	int status = checkExtras(env, aExtras);

	if (status != STATUS_OK || aCredBlob == NULL || aCredSize == NULL || (*env)->GetArrayLength(env, aCredSize) < 2)
	{
		return STATUS_BAD_ARGUMENT;
	}
	Bytes label = readBytes(env, aLabel);
	Credential *credential = findCredentialByLabel(label, (aAccessFlags & SECRET_FLAG) != 0);
	free(label.data);
	if (credential == NULL)
	{
		return STATUS_NOT_FOUND;
	}
	jint params[2];
	(*env)->GetIntArrayRegion(env, aCredSize, 0, 2, params);
	if (credential->data.length > params[0] || credential->data.length > (*env)->GetArrayLength(env, aCredBlob))
	{
		return STATUS_BAD_ARGUMENT;
	}
	(*env)->SetByteArrayRegion(env, aCredBlob, 0, credential->data.length, credential->data.data);
	params[0] = credential->data.length;
	params[1] = credential->id;
	(*env)->SetIntArrayRegion(env, aCredSize, 0, 2, params);
	return STATUS_OK;
}

static jint amReplaceCredential(JNIEnv *env, jobject self, jobject stam, jbyteArray aLabel, jbyteArray aExtras,
	jint aCredentialID, jbyteArray aData, jint aSize, jstring aName, jbyteArray aNonce)
{
	int status = checkExtras(env, aExtras);
	Bytes data = readPrefix(env, aData, aSize);

	if (status != STATUS_OK || data.length < 0)
	{
		free(data.data);
		return STATUS_BAD_ARGUMENT;
	}
	Credential *credential = *findCredentialById(aCredentialID);
	if (credential == NULL)
	{
		free(data.data);
		return STATUS_NOT_FOUND;
	}
	free(credential->data.data);
	free(credential->name);
	credential->data = data;
	credential->name = readString(env, aName);
	return STATUS_OK;
}

static jint amDeleteCredential(JNIEnv *env, jobject self, jobject stam, jbyteArray aLabel, jbyteArray aExtras, jint aCredID)
{
	int status = checkExtras(env, aExtras);

	if (status != STATUS_OK)
	{
		return status;
	}
	Credential **link = findCredentialById(aCredID);
	Credential *credential = *link;
	if (credential == NULL)
	{
		return STATUS_NOT_FOUND;
	}
	*link = credential->next;
	freeCredential(credential);
	return STATUS_OK;
}

static Application **findApplication(Bytes guid)
{
	Application **link = &applications;

	while (*link != NULL && !sameBytes((*link)->guid, guid))
	{
		link = &(*link)->next;
	}
	return link;
}

static jint amInstallApplication(JNIEnv *env, jobject self, jobject stam, jbyteArray Guid, jbyteArray Template,
	jstring Name, jbyteArray nonce)
{
	int status = checkExtras(env, Template);

	if (status != STATUS_OK || Guid == NULL || (*env)->GetArrayLength(env, Guid) == 0)
	{
		return STATUS_BAD_ARGUMENT;
	}
	Bytes guid = readBytes(env, Guid);
	if (*findApplication(guid) != NULL)
	{
		free(guid.data);
		return STATUS_NOT_FOUND;
	}
	Application *application = calloc(1, sizeof(Application));
	application->guid = guid;
	application->name = readString(env, Name);
	application->next = applications;
	applications = application;
	return STATUS_OK;
}

static jint amInstallApplicationEx(JNIEnv *env, jobject self, jobject stam, jbyteArray Guid, jbyteArray Template,
	jstring Name, jbyteArray nonce, jbyteArray modes, jint minTries, jint maxTries, jint qualityType, jint qualityLevel,
	jint timeoutValue, jint timeoutltg, jint timeoutunits, jint timeoutlevel, jint modeRequired, jint deadModes)
{
	return amInstallApplication(env, self, stam, Guid, Template, Name, nonce);
}

static jint amUpdateApplication(JNIEnv *env, jobject self, jobject stam, jbyteArray Guid, jbyteArray aExtras,
	jstring Name, jbyteArray nonce)
{
	int status = checkExtras(env, aExtras);

	if (status != STATUS_OK)
	{
		return status;
	}
	Bytes guid = readBytes(env, Guid);
	Application *application = *findApplication(guid);
	free(guid.data);
	if (application == NULL)
	{
		return STATUS_NOT_FOUND;
	}
	free(application->name);
	application->name = readString(env, Name);
	return STATUS_OK;
}

static jint amUninstallApplication(JNIEnv *env, jobject self, jobject stam, jbyteArray Guid, jbyteArray aExtras)
{
	int status = checkExtras(env, aExtras);

	if (status != STATUS_OK)
	{
		return status;
	}
	Bytes guid = readBytes(env, Guid);
	Application **link = findApplication(guid);
	Application *application = *link;
	free(guid.data);
	if (application == NULL)
	{
		return STATUS_NOT_FOUND;
	}
	*link = application->next;
	free(application->guid.data);
	free(application->name);
	free(application);
	return STATUS_OK;
}

/* Functions 3 and 4: a big-endian test bitmask, then NUL-terminated result folders up to the end
   of the request. Pass 0 checks that each folder ends in a NUL and exists, pass 1 writes the results. */
static int runDeviceTest(Bytes request, const char *fileName)
{
	if (request.length < 4)
	{
		return STATUS_BAD_ARGUMENT;
	}
	int tests = readInt(request.data);

	for (int pass = 0; pass < 2; pass++)
	{
		for (int offset = 4; offset < request.length; )
		{
			const char *folder = (const char *)request.data + offset;
			const char *end = memchr(folder, 0, request.length - offset);
			struct stat info;
			char path[4096];
			FILE *file;

			if (end == NULL)
			{
				return STATUS_BAD_ARGUMENT;
			}
			offset += end - folder + 1;
			if (pass == 0 && (stat(folder, &info) != 0 || !S_ISDIR(info.st_mode)))
			{
				return STATUS_NOT_FOUND;
			}
			if (pass == 1)
			{
				snprintf(path, sizeof(path), "%s/%s", folder, fileName);
				if ((file = fopen(path, "w")) == NULL)
				{
					return STATUS_NOT_FOUND;
				}
				fprintf(file, "%s: tests 0x%x asked; the libam2app.so stand-in has no sensor to test\n", fileName, tests);
				fclose(file);
			}
		}
	}
	return STATUS_OK;
}

/* Reads aRequestSize[0] bytes of the request; length -1 when they don't fit the array. */
static Bytes readRequest(JNIEnv *env, jbyteArray aRequestData, jintArray aRequestSize)
{
	Bytes empty = { NULL, 0 };
	jint size = 0;

	if (aRequestSize != NULL && (*env)->GetArrayLength(env, aRequestSize) > 0)
	{
		(*env)->GetIntArrayRegion(env, aRequestSize, 0, 1, &size);
	}
	return aRequestData == NULL && size == 0 ? empty : readPrefix(env, aRequestData, size);
}

static jint amCallInternalApp(JNIEnv *env, jobject self, jint aFunctionVal, jbyteArray aRequestData,
	jintArray aRequestSize, jbyteArray aReplyData)
{
	Bytes request = readRequest(env, aRequestData, aRequestSize);
	int status = STATUS_OK;

	if (request.length < 0)
	{
		return STATUS_BAD_ARGUMENT;
	}
	if (aFunctionVal == 3 || aFunctionVal == 4)
	{
		status = runDeviceTest(request, aFunctionVal == 3 ? "sensor-test.txt" : "driver-test.txt");
	}
	else if (aReplyData != NULL)
	{
		int length = (*env)->GetArrayLength(env, aReplyData);
		(*env)->SetByteArrayRegion(env, aReplyData, 0, request.length < length ? request.length : length, request.data);
	}
	free(request.data);
	return status;
}

static jint amCallInternalAppReply(JNIEnv *env, jobject self, jint aFunctionVal, jbyteArray aRequestData,
	jintArray aRequestSize, jbyteArray aReplyData, jbyteArray aReplyBuffer, jintArray aReplySize)
{
	if (aReplyBuffer == NULL || aReplySize == NULL || (*env)->GetArrayLength(env, aReplySize) < 2)
	{
		return STATUS_BAD_ARGUMENT;
	}
	Bytes request = readRequest(env, aRequestData, aRequestSize);
	if (request.length < 0)
	{
		return STATUS_BAD_ARGUMENT;
	}
	jint sizes[2];
	(*env)->GetIntArrayRegion(env, aReplySize, 0, 1, sizes);
	int capacity = (*env)->GetArrayLength(env, aReplyBuffer);
	capacity = sizes[0] < capacity ? sizes[0] : capacity;
	sizes[0] = request.length < capacity ? request.length : capacity;
	sizes[1] = 0;
	(*env)->SetByteArrayRegion(env, aReplyBuffer, 0, sizes[0], request.data);
	(*env)->SetIntArrayRegion(env, aReplySize, 0, 2, sizes);
	free(request.data);
	return STATUS_OK;
}

static jstring amApplication_NavControlPanel_GetParam(JNIEnv *env, jobject self)
{
	return navXml == NULL ? NULL : (*env)->NewStringUTF(env, navXml);
}

static jint amApplication_NavControlPanel_SetParam(JNIEnv *env, jobject self, jstring aNavConfigXmlString)
{
	if (aNavConfigXmlString == NULL)
	{
		return STATUS_BAD_ARGUMENT;
	}
	free(navXml);
	navXml = readString(env, aNavConfigXmlString);
	return STATUS_OK;
}

static jint amApplication_NavControlPanel(JNIEnv *env, jobject self)
{
	fprintf(stderr, "[am2app stand-in] screen: Navigation Control Panel\n");
	return STATUS_OK;
}

static jint amApplication_DatabaseAdministration(JNIEnv *env, jobject self)
{
	fprintf(stderr, "[am2app stand-in] screen: Database Administration\n");
	return STATUS_OK;
}

static jint amApplication_Capture(JNIEnv *env, jobject self, jint iWidth, jint iHeight)
{
	return iWidth > 0 && iHeight > 0 ? STATUS_OK : STATUS_BAD_ARGUMENT;
}

static jint amApplication_Database_FactoryReset(JNIEnv *env, jobject self, jstring pDBFileName)
{
	while (credentials != NULL)
	{
		Credential *credential = credentials;
		credentials = credential->next;
		freeCredential(credential);
	}
	while (applications != NULL)
	{
		Application *application = applications;
		applications = application->next;
		free(application->guid.data);
		free(application->name);
		free(application);
	}
	while (templateCount > 0)
	{
		free(templates[--templateCount]);
	}
	free(navXml);
	navXml = NULL;
	return STATUS_OK;
}

static int findTemplate(const char *name)
{
	for (int i = 0; i < templateCount; i++)
	{
		if (strcmp(templates[i], name) == 0)
		{
			return i;
		}
	}
	return -1;
}

static jint amApplication_LAP_Enroll(JNIEnv *env, jobject self, jstring pEnrollmentFileName)
{
	char *name = pEnrollmentFileName == NULL ? strdup("") : readString(env, pEnrollmentFileName);

	if (findTemplate(name) >= 0)
	{
		free(name);	/* enrolled again under the same name: it keeps its place */
		return STATUS_OK;
	}
	if (templateCount == MAX_TEMPLATES)
	{
		free(name);
		return STATUS_BAD_ARGUMENT;
	}
	templates[templateCount++] = name;
	return STATUS_OK;
}

static jint amApplication_LAP_Verify(JNIEnv *env, jobject self, jstring pIdentifyFileName)
{
	char *name = pIdentifyFileName == NULL ? strdup("") : readString(env, pIdentifyFileName);
	int index = findTemplate(name);

	free(name);
	return index >= 0 ? STATUS_OK : STATUS_NOT_FOUND;
}

static jint amApplication_LAP_Get_Map(JNIEnv *env, jobject self)
{
	unsigned int map = 0;

	for (int i = 0; i < templateCount; i++)
	{
		map |= 1u << i;
	}
	return (jint)map;
}

static jboolean postProcessWith(JNIEnv *env, jobject self, jstring deviceId, jstring intent, jbyteArray data)
{
	return deviceId != NULL && intent != NULL && data != NULL && (*env)->GetArrayLength(env, data) > 0;
}

static jstring getServerVersion(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "libam2app.so stand-in server (in memory)");
}

static jstring getClientNativeBuild(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "libam2app.so stand-in build " __DATE__);
}

#define MARKER "Lcom/velronex/amjni/Marker;"
#define STRING "Ljava/lang/String;"

static JNINativeMethod methods[] =
{
	{ "amStoreCredential", "(" MARKER "[B[B[BI" STRING "[BI[I)I", (void *)amStoreCredential },
	{ "amGetCredential", "(" MARKER "[B[B[B[II)I", (void *)amGetCredential },
	{ "amReplaceCredential", "(" MARKER "[B[BI[BI" STRING "[B)I", (void *)amReplaceCredential },
	{ "amDeleteCredential", "(" MARKER "[B[BI)I", (void *)amDeleteCredential },
	{ "amInstallApplication", "(" MARKER "[B[B" STRING "[B)I", (void *)amInstallApplication },
	{ "amInstallApplicationEx", "(" MARKER "[B[B" STRING "[B[BIIIIIIIIII)I", (void *)amInstallApplicationEx },
	{ "amUpdateApplication", "(" MARKER "[B[B" STRING "[B)I", (void *)amUpdateApplication },
	{ "amUninstallApplication", "(" MARKER "[B[B)I", (void *)amUninstallApplication },
	{ "amCallInternalApp", "(I[B[I[B)I", (void *)amCallInternalApp },
	{ "amCallInternalApp", "(I[B[I[B[B[I)I", (void *)amCallInternalAppReply },
	{ "amApplication_NavControlPanel_GetParam", "()" STRING, (void *)amApplication_NavControlPanel_GetParam },
	{ "amApplication_NavControlPanel_SetParam", "(" STRING ")I", (void *)amApplication_NavControlPanel_SetParam },
	{ "amApplication_NavControlPanel", "()I", (void *)amApplication_NavControlPanel },
	{ "amApplication_DatabaseAdministration", "()I", (void *)amApplication_DatabaseAdministration },
	{ "amApplication_Capture", "(II)I", (void *)amApplication_Capture },
	{ "amApplication_Database_FactoryReset", "(" STRING ")I", (void *)amApplication_Database_FactoryReset },
	{ "amApplication_LAP_Get_Map", "()I", (void *)amApplication_LAP_Get_Map },
	{ "amApplication_LAP_Enroll", "(" STRING ")I", (void *)amApplication_LAP_Enroll },
	{ "amApplication_LAP_Verify", "(" STRING ")I", (void *)amApplication_LAP_Verify },
	{ "postProcessWith", "(" STRING STRING "[B)Z", (void *)postProcessWith },
	{ "getServerVersion", "()" STRING, (void *)getServerVersion },
	{ "getClientNativeBuild", "()" STRING, (void *)getClientNativeBuild },
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;

	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
	{
		return JNI_ERR;
	}
	jclass mobile = (*env)->FindClass(env, "com/velronex/amjni/VelronexMobile");
	if (mobile == NULL
		|| (*env)->RegisterNatives(env, mobile, methods, sizeof(methods) / sizeof(methods[0])) != JNI_OK)
	{
		return JNI_ERR;
	}
	return JNI_VERSION_1_6;
}
