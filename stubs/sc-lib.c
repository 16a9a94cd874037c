/*
 * Stand-in for the native library sc-lib: binds CoreLib's natives to SecureCore's static methods of the
 * same names and parameters through libffi; an exception there becomes SecureCore.failure's result code.
 */
#include <jni.h>
#include <ffi.h>
#include <stdlib.h>
#include <string.h>

typedef struct
{
	jclass cls;
	jmethodID method;
	const char *codes; // return type, then parameter types: J, I, Z, V or an object
	ffi_cif cif;
	ffi_type *types[32];
} Binding;

static jmethodID failure;

static ffi_type *ffiType(char code)
{
	return code == 'J' ? &ffi_type_sint64 : code == 'I' ? &ffi_type_sint32 : code == 'Z' ? &ffi_type_uint8 : code == 'V' ? &ffi_type_void : &ffi_type_pointer;
}

static void handler(ffi_cif *cif, void *ret, void **args, void *data)
{
	Binding *b = data;
	JNIEnv *env = *(JNIEnv **)args[0];
	jvalue values[32];
	for (int i = 1; b->codes[i]; i++)
	{
		char code = b->codes[i];
		if (code == 'J')
			values[i - 1].j = *(jlong *)args[i + 1];
		else if (code == 'I')
			values[i - 1].i = *(jint *)args[i + 1];
		else if (code == 'Z')
			values[i - 1].z = *(jboolean *)args[i + 1];
		else
			values[i - 1].l = *(jobject *)args[i + 1];
	}
	if (b->codes[0] == 'J')
	{
		jlong result = (*env)->CallStaticLongMethodA(env, b->cls, b->method, values);
		jthrowable ex = (*env)->ExceptionOccurred(env);
		if (ex != NULL)
		{
			(*env)->ExceptionClear(env);
			result = (*env)->CallStaticLongMethod(env, b->cls, failure, ex);
		}
		*(jlong *)ret = result;
	}
	else if (b->codes[0] == 'V')
		(*env)->CallStaticVoidMethodA(env, b->cls, b->method, values);
	else
		*(jobject *)ret = (*env)->CallStaticObjectMethodA(env, b->cls, b->method, values);
}

static const char *item(JNIEnv *env, jobjectArray array, int i)
{
	return (*env)->GetStringUTFChars(env, (*env)->GetObjectArrayElement(env, array, i), NULL);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	(*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_8);
	jclass core = (*env)->FindClass(env, "iie/dcs/securecore/CoreLib");
	jclass stub = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "iie/dcs/securecore/stub/SecureCore"));
	failure = (*env)->GetStaticMethodID(env, stub, "failure", "(Ljava/lang/Throwable;)J");
	// names, descriptors and type codes of the natives, three strings each
	jobjectArray natives = (*env)->CallStaticObjectMethod(env, stub, (*env)->GetStaticMethodID(env, stub, "natives", "()[Ljava/lang/String;"));
	for (int i = 0; i < (*env)->GetArrayLength(env, natives); i += 3)
	{
		JNINativeMethod method = {(char *)item(env, natives, i), (char *)item(env, natives, i + 1), NULL};
		jmethodID target = (*env)->GetStaticMethodID(env, stub, method.name, method.signature);
		if (target == NULL)
		{
			(*env)->ExceptionClear(env);
			continue;
		}
		Binding *b = calloc(1, sizeof(Binding));
		int n = strlen(b->codes = item(env, natives, i + 2)) - 1;
		b->cls = stub;
		b->method = target;
		b->types[0] = b->types[1] = &ffi_type_pointer;
		for (int j = 0; j < n; j++)
			b->types[j + 2] = ffiType(b->codes[j + 1]);
		ffi_closure *closure = ffi_closure_alloc(sizeof(ffi_closure), &method.fnPtr);
		if (ffi_prep_cif(&b->cif, FFI_DEFAULT_ABI, n + 2, ffiType(b->codes[0]), b->types) != FFI_OK
				|| ffi_prep_closure_loc(closure, &b->cif, handler, b, method.fnPtr) != FFI_OK
				|| (*env)->RegisterNatives(env, core, &method, 1) != JNI_OK)
			return JNI_ERR;
	}
	return JNI_VERSION_1_8;
}
